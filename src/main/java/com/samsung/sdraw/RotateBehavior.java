/*
 * Selection behaviour that prepares a sprite for redrawing on select and drops that data on
 * deselect. When memory is the main resource, select builds an offscreen bitmap once, from
 * cacheBounds for strokes and cacheable shapes and from the tool's bounds otherwise. deselect
 * always releases that bitmap.
 */
package com.samsung.sdraw;

import android.graphics.Rect;

import java.util.Vector;

class RotateBehavior extends SelectBehavior {

    private SystemResourceMonitor resourceMonitor;

    private Vector<StrokePoint> selectedPoints = null;

    private BaseObjectSprite sprite = null;

    private SpriteCacheBuilder commandQueue;

    public RotateBehavior(BaseObjectSprite sprite, SystemResourceMonitor resourceMonitor, SpriteCacheBuilder commandQueue) {
        this.sprite = sprite;

        this.resourceMonitor = resourceMonitor;
        this.commandQueue = commandQueue;
    }

    @Override
    public void deselect() {
        super.deselect();

        selectedPoints = null;

        // Only when a command has requested a rebuild is the clip region cleared and a snapshot
        // queued for the cache builder. The flag is then reset, so each request yields one
        // rebuild.
        sprite.releaseCache();
        if (sprite.isCacheRequested()) {
            sprite.setClipRegion(null);
            commandQueue.enqueueSprite(new SpriteSnapshot(sprite, null, false));

            sprite.setCacheRequested(false);
        }
    }

    @Override
    public boolean isSelected() {
        return super.isSelected();
    }

    @Override
    public void select() {
        super.select();
        if (sprite instanceof StrokeSprite) {
            StrokeSprite stroke = (StrokeSprite) sprite;
            if (stroke.isDrawable()) {
                if (resourceMonitor != null && resourceMonitor.getMainResource() == SystemResourceMonitor.MainResource.Memory) {
                    if (!sprite.hasCachedBitmap()) {
                        Rect bounds = new Rect(stroke.cacheBounds);
                        sprite.setCachedBitmap(sprite.createOffscreen(bounds, null, true));
                        resourceMonitor.updateUsage();
                    }
                } else {
                    // When memory is not the main resource, the behaviour keeps the stroke's
                    // points only if the stroke has no main file and its renderer is not a
                    // StrokeRenderer2.
                    if (!stroke.hasMainFile() && !(stroke.getRenderer() instanceof StrokeRenderer2)) {
                        selectedPoints = stroke.getStrokePoints();
                    }
                }
            }
        } else if (sprite instanceof BeautifySprite) {
            BeautifySprite shape = (BeautifySprite) sprite;

            if (shape.isCacheable()) {
                if (resourceMonitor != null && resourceMonitor.getMainResource() == SystemResourceMonitor.MainResource.Memory) {
                    if (!sprite.hasCachedBitmap()) {
                        Rect bounds = new Rect(shape.cacheBounds);
                        sprite.setCachedBitmap(sprite.createOffscreen(bounds, null, true));
                        resourceMonitor.updateUsage();
                    }
                }
            }
        } else {
            // Every sprite that is neither a stroke nor a BeautifySprite must be a FillColorTool,
            // or this cast throws.
            FillColorTool tool = (FillColorTool) sprite;
            if (resourceMonitor != null && resourceMonitor.getMainResource() == SystemResourceMonitor.MainResource.Memory
                    && !sprite.hasCachedBitmap()) {
                // The int casts truncate the float bounds, so left 10.7 becomes 10 and right 50.9
                // becomes 50.
                Rect bounds = new Rect((int) tool.bounds.left, (int) tool.bounds.top, (int) tool.bounds.right, (int) tool.bounds.bottom);
                sprite.setCachedBitmap(sprite.createOffscreen(bounds, null, true));
                resourceMonitor.updateUsage();
            }
        }
    }
}
