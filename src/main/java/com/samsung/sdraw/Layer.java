/*
 * Owns one ARGB bitmap with a canvas that sprites are drawn into, plus a view transform kept as a
 * matrix and its inverse. Scale and offset feed updateMatrix, while setMatrix replaces the matrix
 * directly, and either way the inverse is recomputed at once so the two never drift apart.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

class Layer
{
    public static final Matrix identityMatrix = new Matrix();
    private Paint clearPaint;
    public Matrix matrix;
    public Matrix inverseMatrix;
    public float scale;
    public PointF offset;
    protected Bitmap bitmap;
    protected Canvas canvas;

    public Layer(int width, int height) throws OutOfMemoryError
    {
        this.scale = 1.0F;
        this.offset = new PointF();
        this.clearPaint = new Paint();
        this.clearPaint.setColor(0);
        this.clearPaint.setStyle(Paint.Style.FILL);
        // CLEAR mode sets covered pixels to fully transparent regardless of the paint color.
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.matrix = new Matrix();
        this.inverseMatrix = new Matrix();
        this.updateMatrix();
        this.createBitmap(width, height);
    }

    /**
     * Afterwards the bitmap and canvas are null, so clearing or rendering needs resize first.
     */
    public void recycle()
    {
        BitmapUtils.recycleBitmap(this.bitmap);
        this.bitmap = null;
        this.canvas = null;
    }

    public void setOffset(PointF offset)
    {
        this.offset = new PointF(offset);
        this.updateMatrix();
    }

    public void setScale(float scale)
    {
        this.scale = scale;
        this.updateMatrix();
    }

    /**
     * The new bitmap comes with a fresh canvas and is cleared; the old content is not kept.
     */
    public void resize(int width, int height) throws OutOfMemoryError
    {
        BitmapUtils.recycleBitmap(this.bitmap);
        this.createBitmap(width, height);
    }

    protected void createBitmap(int width, int height) throws OutOfMemoryError
    {
        this.bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        this.canvas = new Canvas();
        this.canvas.setBitmap(this.bitmap);
        this.clearAll();
    }

    public void clearAll()
    {
        this.clearRect(new RectF(0.0F, 0.0F, (float)this.bitmap.getWidth(), (float)this.bitmap.getHeight()));
    }

    public void clearRect(RectF rc)
    {
        this.canvas.drawRect(rc, this.clearPaint);
    }

    public void renderSprite(AbstractSprite sprite, RectF refreshRect) throws OutOfMemoryError
    {
        // Invisible sprites, and sprites not touching the refresh area (tested with alpha
        // threshold 0), are skipped.
        if (sprite.isVisible() && sprite.isHitted(refreshRect, 0))
        {
            sprite.draw(this.canvas, refreshRect);
        }

    }

    /**
     * Maps a point p to p*scale - offset: with scale 2 and offset (10,0), the point (5,5) goes to
     * (0,10). The inverse maps screen points back.
     */
    protected void updateMatrix()
    {
        this.matrix.setScale(this.scale, this.scale);
        this.matrix.postTranslate(-this.offset.x, -this.offset.y);
        this.matrix.invert(this.inverseMatrix);
    }

    public void setMatrix(Matrix pad)
    {
        this.matrix.set(pad);
        this.matrix.invert(this.inverseMatrix);
    }
}
