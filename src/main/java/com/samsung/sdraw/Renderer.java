package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Draws one stroke sprite: init attaches it, updateRange takes in the points from an index on
 * and gives the area to redraw, draw paints it and release lets it go.
 */
interface Renderer {
    void init(StrokeSprite sprite);

    RectF updateRange(int index, boolean apply);

    void draw(Canvas canvas, RectF targetArea);

    void release();
}
