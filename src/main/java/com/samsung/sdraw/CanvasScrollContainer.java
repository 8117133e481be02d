package com.samsung.sdraw;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view an application may wrap a canvas in; the canvas keeps it from taking touches
 * while it draws.
 */
public class CanvasScrollContainer extends ScrollView {
    public CanvasScrollContainer(Context context) {
        super(context);
    }

    public CanvasScrollContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
