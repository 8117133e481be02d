package com.samsung.sdraw;

import android.graphics.Path;

/**
 * Adds the join at stroke point index to the outline; previousDot is the last point of the
 * segment before, or null.
 */
interface JoinDecorator {
    boolean buildSegment(StrokeSprite sprite, int index, Path outerBounds, StrokePoint previousDot);
}
