package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Sprite that can keep an offscreen bitmap cache and a clip region.
 */
abstract class BaseObjectSprite extends AbstractSprite {

    /**
     * Whether the cache has to be rebuilt once this sprite is deselected.
     */
    private boolean cacheRequested = false;

    /**
     * Region used for hit testing, relative to the top-left corner of the sprite's bounds.
     */
    private Region clipRegion;

    /**
     * Offscreen bitmap of this sprite.
     */
    protected Bitmap cachedBitmap;

    /**
     * Area from which the cached bitmap is created.
     */
    Rect cacheBounds;

    protected RectF originalBounds;

    private boolean pinned = false;

    /**
     * Set once the sprite is disposed, so no cache is built for it any more.
     */
    private boolean discarded = false;

    protected boolean hidden;

    /**
     * Starts at -1. AtomicLong lets it be read and written from different threads.
     */
    AtomicLong lastAccessTime = new AtomicLong(-1);

    public boolean isCacheRequested() {
        return cacheRequested;
    }

    public void setCacheRequested(boolean cacheRequested) {
        this.cacheRequested = cacheRequested;
    }

    public Region getClipRegion() {
        return clipRegion;
    }

    public void setClipRegion(Region clipRegion) {
        this.clipRegion = clipRegion;
    }

    public void setCachedBitmap(Bitmap bitmap) {
        cachedBitmap = bitmap;
    }

    /**
     * A recycled bitmap counts as no cache, so callers build a new one.
     */
    public boolean hasCachedBitmap() {
        return cachedBitmap != null && !cachedBitmap.isRecycled();
    }

    public void releaseCache() {
        BitmapUtils.recycleBitmap(cachedBitmap);
        // The reference is cleared so hasCachedBitmap reports false afterwards.
        cachedBitmap = null;
    }

    @Override
    public void dispose() {
        // Both the bitmap and the clip region are dropped.
        releaseCache();
        setClipRegion(null);
        discarded = true;
    }

    public boolean isDiscarded() {
        return discarded;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isPinned() {
        return pinned;
    }

    boolean isHidden() {
        return hidden;
    }

    /**
     * Hiding for the cache also flips visibility. The hidden flag records that visibility was
     * changed for this reason.
     */
    void setHiddenForCache(boolean hidden) {
        setVisible(!hidden);
        this.hidden = hidden;
    }
}
