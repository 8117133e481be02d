package com.samsung.sdraw;

/**
 * The interpolator of strokes drawn as an outline: their renderer keeps the outline path, so their
 * points need no point cache, and the tool is released once the stroke has been cached.
 */
class UncachedStrokeTool extends Interpolator {
}
