package com.samsung.sdraw;

import android.content.Context;

/**
 * The colours the setting view offers as swatches. The last two slots hold no colour (the empty
 * colour); the colour picker gives the colours between the swatches.
 */
class ColorPalette {
    private static final int EMPTY_COLOR = 0;
    private static final int[] COLORS = {
            0xFF000000, 0xFF808080, 0xFFFEFEFE, 0xFFE02020, 0xFFFF8000, 0xFFFFE000, 0xFF20B020,
            0xFF00C0E0, 0xFF2040E0, 0xFF8020C0, 0xFFFF60B0, 0xFF804000, EMPTY_COLOR, EMPTY_COLOR};

    ColorPalette(Context context) {
    }

    int[] getColors() {
        return COLORS.clone();
    }

    int getColorCount() {
        return COLORS.length;
    }

    int getEmptyColor() {
        return EMPTY_COLOR;
    }
}
