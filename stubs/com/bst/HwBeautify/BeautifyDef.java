/*
 * Stand-in for the tables of the device maker's calligraphy engine (com.bst.HwBeautify), which no
 * registry serves: the line fill styles and the pen slants (nib angles in degrees) that the pen
 * settings pick by index.
 */
package com.bst.HwBeautify;

public final class BeautifyDef {
    /** The shape is filled. */
    public static final int LINE_FILL_SOLID = 0;
    /** Only the outline of the shape is drawn. */
    public static final int LINE_FILL_OUTLINE = 1;

    public static final int[] LINEFILLSTYLES = {LINE_FILL_SOLID, LINE_FILL_OUTLINE};
    public static final int[] SLANTS = {45, 30, 60, 0, 90};

    private BeautifyDef() {
    }
}
