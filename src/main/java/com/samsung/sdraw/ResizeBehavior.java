/*
 * Hit tests a sprite against its bounds, its clip region and, when memory is the main resource,
 * its rendered pixels. A point fails first if it lies outside a visible sprite's bounds or the
 * sprite is an undrawable stroke. It is then tested against the clip region, or, without one, as a
 * 1×1 rectangle at precision 1. The rectangle test relies on the parent's rotated-bounds test and
 * refines a hit by scanning an offscreen render only at precision 2.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

class ResizeBehavior extends RotatedBoundsHitTester {

    private SystemResourceMonitor resourceMonitor;

    public ResizeBehavior(AbstractSprite sprite, SystemResourceMonitor resourceMonitor) {
        super(sprite);
        this.resourceMonitor = resourceMonitor;
    }

    @Override
    public boolean isHitted(PointF point) {
        // Invisible sprites pass this check, because isOutsideBounds only compares points against
        // the bounds of visible ones.
        if (isOutsideBounds(point)) {
            return false;
        }
        BaseObjectSprite sprite = (BaseObjectSprite) this.sprite;
        if (sprite instanceof StrokeSprite && !((StrokeSprite) sprite).isDrawable()) {
            return false;
        }
        Region clipRegion = sprite.getClipRegion();
        if (clipRegion != null) {
            PointF hitP = new PointF(point);
            // The clip region is relative to the bounds' top-left corner, so with bounds at (100,
            // 50) the point (130, 70) becomes (30, 20).
            hitP.translate(-this.sprite.getBounds().left, -this.sprite.getBounds().top);
            return clipRegion.contains(Math.round(hitP.x), Math.round(hitP.y));
        } else {
            RectF boundsEx = new RectF(point.x, point.y, point.x + 1, point.y + 1);
            return isHitted(boundsEx, 1);
        }
    }

    @Override
    public boolean isHitted(RectF hitTestBounds, int hitTestPrecision) {
        boolean hit = super.isHitted(hitTestBounds, hitTestPrecision);

        if (hit && hitTestPrecision == 2) {
            BaseObjectSprite sprite = (BaseObjectSprite) this.sprite;
            if (sprite instanceof StrokeSprite && !((StrokeSprite) sprite).isDrawable()) {
                return false;
            }
            if (resourceMonitor != null && resourceMonitor.getMainResource() == SystemResourceMonitor.MainResource.Memory) {
                Rect bounds = new Rect();
                sprite.computeBounds().roundOut(bounds);
                Bitmap bitmap = sprite.createOffscreen(bounds, null, false);
                resourceMonitor.updateUsage();
                int ox = bounds.left;
                int oy = bounds.top;

                if (bitmap == null || bitmap.isRecycled()) {
                    return hit;
                }

                Rect intrBounds = new Rect();
                hitTestBounds.roundOut(intrBounds);
                // Only the overlap of the sprite and the hit rectangle is read, offset by the
                // bitmap origin; with bounds.left 10 and an overlap starting at 15, reading starts
                // at column 5.
                bounds.intersect(intrBounds);
                int[] rgb = new int[bounds.width() * bounds.height()];
                bitmap.getPixels(rgb, 0, bounds.width(), bounds.left - ox, bounds.top - oy, bounds.width(), bounds.height());
                // Eraser strokes treat opaque white as empty and all other sprites treat fully
                // transparent 0 as empty; any other pixel counts as a hit.
                int color = sprite instanceof StrokeSprite && ((StrokeSprite) sprite).getType() == StrokeSprite.Type.Eraser ? 0xFFFFFFFF : 0;
                boolean found = false;
                for (int px : rgb) {
                    if (px != color) {
                        found = true;
                        break;
                    }
                }

                BitmapUtils.recycleBitmap(bitmap);
                return found;
            }
        }

        return hit;
    }

    private boolean isOutsideBounds(PointF p) {
        boolean outside = false;
        if (sprite.isVisible()) {
            RectF bounds = sprite.getBounds();
            outside = p.x < bounds.left || p.x > bounds.right || p.y < bounds.top || p.y > bounds.bottom;
        }
        return outside;
    }
}
