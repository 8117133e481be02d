/*
 * Pairs a sprite with its bitmaps. The first constructor also stores a preview bitmap. The second
 * takes an object sprite, installs the bitmap as that sprite's cached bitmap, and records an
 * enabled flag.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;

class SpriteSnapshot {
    public AbstractSprite sprite;
    public Bitmap bitmap;
    public boolean enabled;
    public Bitmap previewBitmap;

    public SpriteSnapshot(AbstractSprite sprite, Bitmap bitmap, Bitmap previewBitmap) {
        this.sprite = sprite;
        this.bitmap = bitmap;
        this.previewBitmap = previewBitmap;
    }

    public SpriteSnapshot(BaseObjectSprite sprite, Bitmap bitmap, boolean enabled) {
        this.sprite = sprite;
        // The same Bitmap object is kept here and handed to the sprite, so both refer to one
        // bitmap.
        this.bitmap = bitmap;
        ((BaseObjectSprite) this.sprite).setCachedBitmap(this.bitmap);
        // Only this constructor sets enabled; the other leaves it false.
        this.enabled = enabled;
    }
}
