package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Paint;

/**
 * The paint of a stroke, with the brush bitmap that stamping renderers draw at each point: a
 * square of the paint's colour as wide as the stroke, built when first asked for.
 */
class BitmapPaint extends Paint {
    protected Bitmap bitmap;
    protected boolean ready;

    public BitmapPaint() {
        super(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    }

    public Bitmap getBitmap() {
        if (!ready) {
            int side = Math.max(1, (int) Math.ceil(getStrokeWidth() * 2));
            bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(getColor() | 0xff000000);
            ready = true;
        }
        return bitmap;
    }

    /**
     * A pure pen paints flat colour: no shader, mask filter or transfer mode.
     */
    public boolean isPurePenMode() {
        return getShader() == null && getMaskFilter() == null && getXfermode() == null;
    }
}
