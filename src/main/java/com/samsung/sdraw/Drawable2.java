package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Something that draws itself into the dirty area of a canvas.
 */
interface Drawable2 {
    void draw(Canvas canvas, RectF dirty);
}
