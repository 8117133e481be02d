/*
 * Starts the cap path at the point, and only for a one-point stroke adds a clockwise square
 * reaching widthScale each way, so (10, 10) with width 2 spans 8 to 12.
 */
package com.samsung.sdraw;

import android.graphics.Path;

class SquareCapDecorator implements CapDecorator {

    @Override
    public void buildPath(StrokeSprite sprite, Path path, StrokePoint point) {
        path.moveTo(point.x, point.y);
        if (sprite.getStrokePoints().size() == 1) {
            path.addRect(point.x - point.widthScale, point.y - point.widthScale, point.x + point.widthScale, point.y + point.widthScale,
                    Path.Direction.CW);
        }
    }
}
