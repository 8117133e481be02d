package com.samsung.sdraw;

import android.graphics.Rect;

/** The drawing area of a canvas: the screen rectangle and the drawing rectangle it was last given. */
class DrawingAreaManager {
    final Rect screenRect = new Rect();
    final Rect drawingRect = new Rect();

    void updateScreenRect(Rect rect) {
        screenRect.set(rect);
    }

    void updateDrawingRect(Rect rect) {
        drawingRect.set(rect);
    }
}
