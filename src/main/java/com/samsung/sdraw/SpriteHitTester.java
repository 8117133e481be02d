/*
 * Hit tests for one sprite against a rectangle or a point, and checks whether a rectangle encloses
 * it. A sprite that is not visible never hits and is never contained. The rectangle test uses the
 * stored bounds from getBounds, while the point and containment tests recompute them with
 * computeBounds.
 */
package com.samsung.sdraw;

import android.graphics.RectF;

class SpriteHitTester implements HitTestable {
    protected AbstractSprite sprite;

    public SpriteHitTester(AbstractSprite sprite) {
        this.sprite = sprite;
    }

    @Override
    public boolean isHitted(RectF rect, int accurate) {
        RectF bounds = sprite.getBounds();

        // Overlap test with strict comparisons, so touching edges count as a hit; e.g. rect.left
        // equal to bounds.right still hits.
        return sprite.isVisible()
                && !(rect.left > bounds.right)
                && !(rect.right < bounds.left)
                && !(rect.top > bounds.bottom)
                && !(rect.bottom < bounds.top);
    }

    @Override
    public boolean isHitted(PointF point) {
        RectF r = sprite.computeBounds();
        // RectF.contains includes the left and top edges but not the right and bottom, and is
        // false for an empty rectangle.
        return sprite.isVisible() && r.contains(point.x, point.y);
    }

    @Override
    public boolean isContained(RectF rect) {
        RectF r = sprite.computeBounds();
        // True when the sprite's bounds lie inside rect or equal it.
        return sprite.isVisible() && rect.contains(r);
    }
}
