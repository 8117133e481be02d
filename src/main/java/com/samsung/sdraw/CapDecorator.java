package com.samsung.sdraw;

import android.graphics.Path;

/**
 * Adds the cap at a stroke's end point to its outline.
 */
interface CapDecorator {
    void buildPath(StrokeSprite sprite, Path path, StrokePoint point);
}
