/*
 * Carries an image object's bitmap, target rectangle, rotation angle, display style and layer for
 * the ObjectInfo hierarchy.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.RectF;

public class ImageInfo extends ObjectInfo
{
    /**
     * These are the only two values setStyle accepts.
     */
    public static final int NORMAL_STYLE = 2;
    public static final int VIDEO_STYLE = 3;
    private int style;
    public float angle;
    public Bitmap img;
    public RectF rectf;
    private boolean bitmapChanged;
    public int objectID;

    public ImageInfo(Bitmap img, RectF rectf, float angle, int layerID)
    {
        this.img = img;
        this.rectf = rectf;
        this.angle = angle;
        // -1 is the ID used when none is given. Constructors without a layer argument put the
        // object on layer 1.
        this.objectID = -1;
        this.setID(this.objectID);
        this.setStyle(NORMAL_STYLE);
        this.setLayerID(layerID);
    }

    public ImageInfo(Bitmap img, RectF rectf, float angle)
    {
        this.img = img;
        this.rectf = rectf;
        this.angle = angle;
        this.objectID = -1;
        this.setID(this.objectID);
        this.setStyle(NORMAL_STYLE);
        this.setLayerID(1);
    }

    public ImageInfo(Bitmap img, RectF rectf)
    {
        this.img = img;
        this.rectf = rectf;
        this.angle = 0.0F;
        this.objectID = -1;
        this.setID(this.objectID);
        this.setStyle(NORMAL_STYLE);
        this.setLayerID(1);
    }

    public ImageInfo(Bitmap img, RectF rectf, int objectID)
    {
        this.img = img;
        this.rectf = rectf;
        this.angle = 0.0F;
        this.objectID = objectID;
        this.setID(this.objectID);
        this.setStyle(NORMAL_STYLE);
        this.setLayerID(1);
    }

    /**
     * Replaces the bitmap, rectangle and ID and resets the angle to 0, but keeps the current style
     * and layer.
     */
    public void set(Bitmap img, RectF rectf, int objectID)
    {
        this.img = img;
        this.rectf = rectf;
        this.angle = 0.0F;
        this.objectID = objectID;
        this.setID(this.objectID);
    }

    public Bitmap getImg()
    {
        return this.img;
    }

    public RectF getRect()
    {
        return this.rectf;
    }

    public float getAngle()
    {
        return this.angle;
    }

    public void setAngle(float angle)
    {
        this.angle = angle;
    }

    public int getStyle()
    {
        return this.style;
    }

    public void setStyle(int style)
    {
        // Any other value falls back to NORMAL_STYLE, e.g. setStyle(5) stores 2.
        if (style == NORMAL_STYLE || style == VIDEO_STYLE)
        {
            this.style = style;
        }
        else
        {
            this.style = NORMAL_STYLE;
        }
    }

    /**
     * The flag is only stored and read; nothing else in this class changes it.
     */
    void setBitmapChanged(boolean bitmapChanged)
    {
        this.bitmapChanged = bitmapChanged;
    }

    boolean isBitmapChanged()
    {
        return this.bitmapChanged;
    }
}
