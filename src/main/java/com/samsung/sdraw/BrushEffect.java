package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * Effect drawn with a stroke at its start and its tip: init attaches the stroke, updateStroke
 * builds the start (isFirst) or the tip and reports the area to redraw.
 */
interface BrushEffect {

    public void init(StrokeSprite stroke);

    public RectF updateStroke(boolean isFirst);

    public Path getPath(boolean isFirst);

    /** Marks that the start of the stroke has been built, so it may be drawn. */
    public void setStarted(boolean started);

    void draw(Canvas canvas);
}
