package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Effect that builds a stroke's path, tracks stroke changes and reports the area to redraw.
 */
interface BrushEffect {

    public Path createPath(boolean updateOnly);

    public void onStrokeChanged(StrokeSprite stroke);

    public RectF computeDirtyRect(boolean ignoreRate);

    void draw(Canvas canvas);
}
