package com.samsung.sdraw;

/**
 * The pen presets of the setting view as a list with a current entry, stepped through when the
 * canvas cycles pens. PenHistory is the list.
 */
interface PenPresetList {
    /** Whether a preset matches the pen; with apply set, the match (or the first entry) becomes current. */
    boolean contains(PenSettingInfo info, boolean apply);

    int getCount();

    /** Makes the first entry current again. */
    void resetIndex();

    /** Steps to the next entry; false, staying put, at the last one. */
    boolean moveToNext();

    /** The current entry, the first one while none is chosen; null for an empty list. */
    PenPresetItem getCurrent();
}
