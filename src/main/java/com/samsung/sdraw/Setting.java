package com.samsung.sdraw;

import android.graphics.Color;

/**
 * Canvas and stroke settings.
 */
class Setting {
    /** Colour and font family of text that carries no span of its own. */
    static final int DEFAULT_TEXT_COLOR = Color.BLACK;
    static final String DEFAULT_TEXT_FONT = "sans-serif";
}
