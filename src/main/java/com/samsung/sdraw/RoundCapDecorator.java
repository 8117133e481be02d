package com.samsung.sdraw;

import android.graphics.Path;

class RoundCapDecorator implements CapDecorator {

    @Override
    public void buildPath(StrokeSprite sprite, Path path, StrokePoint point) {
        // A disc as wide as the stroke at that point.
        path.addCircle(point.x, point.y, point.widthScale, Path.Direction.CW);
    }
}
