package com.samsung.sdraw;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * The floating panel of the colour dropper, holding its colour swatch and buttons.
 */
class DropperView extends LinearLayout {
    DropperView(Context context) {
        super(context);
    }
}
