package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Draws sprites into a canvas area and gives sprite bounds by index.
 */
interface Renderer {
    void draw(Canvas canvas, RectF targetArea);

    void addSprite(StrokeSprite sprite);

    RectF getSpriteBounds(int index, boolean includeTextSprites);

    void invalidate();
}
