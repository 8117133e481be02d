/*
 * A paint source that is ready at construction and whose bitmap is a single 1×1 ARGB_8888 pixel.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;

class PixelBitmapSource extends BitmapPaint {
    public PixelBitmapSource() {
        this.ready = true;
        this.bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    @Override
    public Bitmap getBitmap() {
        return this.bitmap;
    }
}
