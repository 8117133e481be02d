package com.samsung.sdraw;

import android.graphics.Path;

import java.util.Vector;

class BevelJoinDecorator implements JoinDecorator {

    /**
     * Fills the gap between the previous segment's end and the current point with the straight
     * edge joining their side points; without a previous point nothing is added.
     */
    @Override
    public boolean buildSegment(StrokeSprite sprite, int index, Path outerBounds, StrokePoint previousDot) {
        Vector<StrokePoint> dots = sprite.getStrokePoints();
        if (previousDot == null || dots.isEmpty()) {
            return false;
        }
        StrokePoint currentDot = dots.get(Math.max(0, Math.min(dots.size() - 1, index)));
        outerBounds.moveTo(previousDot.maxX, previousDot.maxY);
        outerBounds.lineTo(currentDot.maxX, currentDot.maxY);
        outerBounds.lineTo(currentDot.minX, currentDot.minY);
        outerBounds.lineTo(previousDot.minX, previousDot.minY);
        outerBounds.close();
        return true;
    }
}
