package com.samsung.sdraw;

/**
 * One pen preset as the setting view lists it. PenHistoryEntry is the item.
 */
interface PenPresetItem {
    int getPenType();

    int getPenColor();

    int getPenAlpha();

    int getPenWidth();

    PenPreset getPreset();
}
