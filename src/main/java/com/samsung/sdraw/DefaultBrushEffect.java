package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * The effect of the plain pens: the stroke's own outline is all there is, so nothing is added at
 * its start or tip.
 */
class DefaultBrushEffect implements BrushEffect {
    private final Path empty = new Path();

    @Override
    public void init(StrokeSprite stroke) {
    }

    @Override
    public RectF updateStroke(boolean isFirst) {
        return new RectF();
    }

    @Override
    public Path getPath(boolean isFirst) {
        return empty;
    }

    @Override
    public void setStarted(boolean started) {
    }

    @Override
    public void draw(Canvas canvas) {
    }
}
