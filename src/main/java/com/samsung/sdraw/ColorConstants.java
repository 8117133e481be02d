package com.samsung.sdraw;

import android.graphics.Color;

/**
 * Colours of the colour dropper.
 */
final class ColorConstants {
    /** The dropper's colour before it has taken one. */
    static final int defaultColor = Color.BLACK;

    private ColorConstants() {
    }
}
