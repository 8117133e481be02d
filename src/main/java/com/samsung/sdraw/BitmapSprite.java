package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * BitmapSprite draws a transformable {@link Bitmap} on the {@link AbstractStage}.
 */
final class BitmapSprite extends AbstractSprite {

    /**
     * Shared by every sprite; filtering and anti-aliasing smooth the bitmap when the mesh is
     * rotated or scaled.
     */
    private static final Paint meshPaint = new Paint() {
        {
            setAntiAlias(true);
            setDither(true);
            setFilterBitmap(true);
        }
    };

    public String label;
    private int style;
    public PointF position;
    public Point size;

    public Bitmap bitmap;
    private int lastRotation;
    @Override
    public synchronized void draw(Canvas c, RectF dirty) {
        // A recycled bitmap cannot be drawn, so a sprite whose bitmap was released elsewhere
        // simply draws nothing.
        if (bitmap != null && !bitmap.isRecycled()) {
            // The mesh is rebuilt from the current corners on each draw, so it follows any
            // rotation or resize applied since the last frame.
            meshVertices = cornersToFloats(corners);
            // A 1x1 mesh has four vertices, one for each corner in corners order, which maps the
            // whole bitmap onto the possibly rotated quad.
            c.drawBitmapMesh(bitmap, 1, 1, meshVertices, 0, null, 0, meshPaint);
        }
    }
    @Override
    public void dispose() {
    	
        // The sprite owns its bitmap; after dispose the field is null so later draws and copies
        // become no-ops.
        BitmapUtils.recycleBitmap(bitmap);
        bitmap = null;
    	
    }
    /**
     * Rotate the sprite object.
     * @param angle	Amount to rotate in degrees
     */
    public void rotateBy(int angle) {
        if (bitmap == null) {
            return;
        }

        // The angle stays within -359..359; for example 350 + 20 gives 10. The corners turn
        // with it, so the drawn mesh shows the rotation.
        this.lastRotation = angle;
        super.rotateBy(angle);
    }

    public void setGeometry(float x, float y, int w, int h, int style) {
        this.position = new PointF(x, y);
        this.size = new Point(w, h);
        this.corners = rectToCorners(new RectF(x, y, x + w, y + h));
        this.meshVertices = cornersToFloats(this.corners);

        setStyle(style);
        // Rotating by zero recomputes the bounds from the new geometry while keeping the stored
        // angle.
        rotateBy(0);  // set bounds without losing rotation angle
    }
    /**
     * Set the bitmap for the graphic sprite
     * @param bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        // The previous bitmap is recycled before replacement, so callers must not keep using it.
        BitmapUtils.recycleBitmap(this.bitmap);
        this.bitmap = bitmap;
        rotateBy(0); // set bounds without losing rotation angle

    }
    public void setBitmapAsArgb(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }

        BitmapUtils.recycleBitmap(this.bitmap);
        // Other configs are redrawn into a fresh ARGB_8888 bitmap and the source is then recycled,
        // so the caller hands over ownership either way.
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
        	Canvas comp = new Canvas();
            this.bitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            comp.setBitmap(this.bitmap);
            comp.drawBitmap(bitmap, 0, 0, new Paint());
            BitmapUtils.recycleBitmap(bitmap);
            
        	
        } else {
        	this.bitmap = bitmap;
        }
        
        rotateBy(0); // set bounds without losing rotation angle
    }

    /**
     * Always returns an ARGB_8888 copy that the caller owns, or null when there is no bitmap.
     */
    public Bitmap createBitmapCopy() throws OutOfMemoryError {
        Canvas comp ;
        Bitmap mBitmap = null;

        if (bitmap == null) {
            return null;
        }

        try {
            comp = new Canvas();
            mBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

            comp.setBitmap(mBitmap);
            comp.drawBitmap(bitmap, 0, 0, new Paint());

        } catch (OutOfMemoryError e) {
            throw e;
        }

        return mBitmap;
    }

    ImageInfo createImageInfo(boolean copyBitmap) throws  OutOfMemoryError{
        Bitmap b = null;

        RectF rect = computeCenteredRect();

        // Without a copy the ImageInfo carries a null bitmap and only the geometry, angle, id and
        // style.
        if (copyBitmap) {
            try {
                b = createBitmapCopy();
            } catch (OutOfMemoryError e) {
                throw e;
            }
        }
        ImageInfo imageInfo = new ImageInfo(b,
                rect, (float) angle);
        imageInfo.setID(mObjectID);

        imageInfo.setStyle(style);

        return imageInfo;

    }

	int getStyle() {
		return style;
	}

	void setStyle(int style) {
		// Only styles 2 and 3 are kept; any other value falls back to 2.
		if (style == 2 || style == 3) {
			this.style = style;
		} else {
			this.style = 2;
		}

	}
	
	@Override
	public ObjectInfo getObjectInfo(boolean copyObject) throws OutOfMemoryError {
		return createImageInfo(copyObject);
	}
	
    @Override
    /** @return the Bitmap object which contains this Sprite rendered */
    public synchronized Bitmap createOffscreen(Rect roi, Bitmap dest, boolean isFinal) throws OutOfMemoryError{
    	if (dest == null) {
    		dest = Bitmap.createBitmap(roi.width(), roi.height(), Bitmap.Config.ARGB_8888);
    	}
    	
    	Canvas layer = new Canvas(dest);
    	layer.save();
    	layer.translate(-roi.left, -roi.top);
    	RectF dirty = new RectF(roi);
    	
        // The final path draws the unrotated bitmap copy at the roi origin instead of the
        // transformed mesh.
        if (isFinal)
            
        {
            Bitmap mb = createBitmapCopy();
            if (mb != null && !mb.isRecycled()) {
            	layer.drawBitmap(mb, roi.left, roi.top, null);
            	mb.recycle();
            }
        } else
        {
        	draw(layer, dirty);
        }
        
        layer.restore();
        return dest;
    }

}
