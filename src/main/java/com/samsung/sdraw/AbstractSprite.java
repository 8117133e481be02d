/*
 * Base for drawable canvas objects whose shape is four corner points plus an axis-aligned bounding
 * box. Selection, hit testing and movement are forwarded to three behaviour objects given through
 * setBehavior, and every move, resize or rotation recomputes the bounds from the corners
 * afterwards. Pixels live in files at a main and a temp path. drawSprite loads one of them, draws
 * it either as a mesh stretched over the corners or at a fixed rectangle, and recycles it.
 * Replacing a path deletes the old file first.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;

abstract class AbstractSprite implements HitTestable, Drawable2, Selectable, Transformable
{
    /**
     * Last vertex array built for drawBitmapMesh: eight floats, an x then a y for each corner, in
     * top-left, top-right, bottom-left, bottom-right order.
     */
    protected float[] meshVertices;
    protected int angle;
    /**
     * Four corners indexed by the index constants below; null until a subclass sets them or
     * getCorner builds them from bounds.
     */
    protected PointF[] corners;
    protected int drawOrder;
    protected String mainPath;
    protected String tempPath;
    protected boolean visible;

    public int mObjectID;
    protected final int indexTopLeft;
    protected final int indexTopRight;
    protected final int indexBottomLeft;
    protected final int indexBottomRight;
    /**
     * The same object is updated in place and handed out by both computeBounds and getBounds, so
     * callers see later changes.
     */
    protected RectF bounds;
    private HitTestable hitBehavior;
    private Transformable moveBehavior;
    private Selectable selectBehavior;
    /**
     * Shared by every sprite, so any change to its transfer mode must be undone after drawing.
     */
    protected static Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public AbstractSprite()
    {
        this.indexTopLeft = 0;
        this.indexTopRight = 1;
        this.indexBottomLeft = 2;
        this.indexBottomRight = 3;
        this.bounds = new RectF();
        // Sprites start hidden, and Layer.renderSprite skips them until setVisible(true) is
        // called.
        this.setVisible(false);
    }

    public abstract ObjectInfo getObjectInfo(boolean isBackgroundSprite);

    /**
     * These forward to the behaviour objects, which stay null until setBehavior is called, so it
     * must come first.
     */
    public void deselect()
    {
        this.selectBehavior.deselect();
    }

    public boolean isSelected()
    {
        return this.selectBehavior.isSelected();
    }

    public void select()
    {
        this.selectBehavior.select();
    }

    public void setAngle(int angle)
    {
        this.angle = angle;
    }

    /**
     * The behaviour changes the corners; bounds are refreshed after each transform so hit tests
     * and redraws see the new box.
     */
    public void moveBy(PointF pt)
    {
        this.moveBehavior.moveBy(pt);
        this.computeBounds();
    }

    public void resizeTo(RectF rect)
    {
        this.moveBehavior.resizeTo(rect);
        this.computeBounds();
    }

    public void resizeTo(PointF[] corners)
    {
        this.moveBehavior.resizeTo(corners);
        this.computeBounds();
    }

    public void rotateBy(float angle)
    {
        this.moveBehavior.rotateBy(angle);
        this.computeBounds();
    }

    public void rotateTo(float angle)
    {
        this.moveBehavior.rotateTo(angle);
        this.computeBounds();
    }

    public void moveTo(float x, float y)
    {
        this.moveBehavior.moveTo(x, y);
        this.computeBounds();
    }

    public boolean isHitted(RectF rect, int alphaThreshold)
    {
        return this.hitBehavior.isHitted(rect, alphaThreshold);
    }

    public boolean isHitted(PointF pt)
    {
        return this.hitBehavior.isHitted(pt);
    }

    public boolean isContained(RectF rect)
    {
        return this.hitBehavior.isContained(rect);
    }

    public void setVisible(boolean visible)
    {
        this.visible = visible;
    }

    public boolean isVisible()
    {
        return this.visible;
    }

    /**
     * Takes the min and max of the four corner coordinates, e.g. corners (2,0),(6,2),(0,4),(4,6)
     * give left 0, top 0, right 6, bottom 6. Without corners, the current bounds are returned
     * unchanged.
     */
    public RectF computeBounds()
    {
        if (this.corners != null)
        {
            this.bounds.left = this.corners[0].x;
            this.bounds.right = this.corners[0].x;
            this.bounds.top = this.corners[0].y;
            this.bounds.bottom = this.corners[0].y;

            for (int i = 0; i < 4; ++i)
            {
                if (this.corners[i].x < this.bounds.left)
                {
                    this.bounds.left = this.corners[i].x;
                }

                if (this.corners[i].x > this.bounds.right)
                {
                    this.bounds.right = this.corners[i].x;
                }

                if (this.corners[i].y > this.bounds.bottom)
                {
                    this.bounds.bottom = this.corners[i].y;
                }

                if (this.corners[i].y < this.bounds.top)
                {
                    this.bounds.top = this.corners[i].y;
                }
            }

            return this.bounds;
        }
        else
        {
            return this.bounds;
        }
    }

    public RectF getBounds()
    {
        return this.bounds;
    }

    public abstract Bitmap createOffscreen(Rect rect, Bitmap bitmap, boolean useMeshVertices);

    public abstract void dispose();

    /** Draws the sprite into dest (a new bitmap of the area when null) with the area's corner at its origin. */
    protected Bitmap drawOffscreen(Rect roi, Bitmap dest)
    {
        if (dest == null)
        {
            // Bitmap.createBitmap rejects zero sizes, so an empty area still gets a 1x1 bitmap.
            dest = Bitmap.createBitmap(Math.max(1, roi.width()), Math.max(1, roi.height()), Bitmap.Config.ARGB_8888);
        }
        Canvas layer = new Canvas(dest);
        // Shifts drawing so the area's corner lands at (0,0). For roi (100,50,300,150), a sprite
        // point at (100,50) is drawn at pixel (0,0) of a 200x100 bitmap.
        layer.translate(-roi.left, -roi.top);
        this.draw(layer, new RectF(roi));
        return dest;
    }

    public void setBehavior(HitTestable hitBehavior, Transformable dragBehavior, Selectable selectBehavior)
    {
        this.hitBehavior = hitBehavior;
        this.moveBehavior = dragBehavior;
        this.selectBehavior = selectBehavior;
    }

    /**
     * Builds an unrotated rectangle with the sprite's side lengths around the average of its
     * corners. Corners (0,0),(10,0),(0,4),(10,4) give center (5,2), width 10, height 4 and rect
     * (0,0,10,4). Without corners it returns the bounds object itself, not a copy.
     */
    protected RectF computeCenteredRect()
    {
        RectF rect = new RectF();
        PointF center = new PointF();

        if (this.corners == null)
        {
            rect = this.bounds;
        }
        else
        {
            center.x = (this.corners[0].x + this.corners[1].x + this.corners[2].x + this.corners[3].x) / 4.0F;
            center.y = (this.corners[0].y + this.corners[1].y + this.corners[2].y + this.corners[3].y) / 4.0F;
            rect.left = center.x - this.getWidth() / 2.0F;
            rect.right = center.x + this.getWidth() / 2.0F;
            rect.top = center.y - this.getHeight() / 2.0F;
            rect.bottom = center.y + this.getHeight() / 2.0F;
        }

        return rect;
    }

    /**
     * Width and height are measured along the sprite's own edges, so they stay the same when it is
     * rotated.
     */
    protected float getWidth()
    {
        return PointF.calculateDistance(this.getCorner(this.indexTopLeft), this.getCorner(this.indexTopRight));
    }

    protected float getHeight()
    {
        return PointF.calculateDistance(this.getCorner(this.indexTopLeft), this.getCorner(this.indexBottomLeft));
    }

    /**
     * Builds corners from bounds on first use and returns a copy, so callers cannot change the
     * stored point.
     */
    protected PointF getCorner(int index)
    {
        if (this.corners == null)
        {
            this.corners = this.rectToCorners(this.bounds);
        }

        return new PointF(this.corners[index]);
    }

    /**
     * getCorners and setCorners need corners to be non-null already, and both copy each point
     * rather than sharing it.
     */
    protected PointF[] getCorners()
    {
        return new PointF[]{
                new PointF(this.corners[this.indexTopLeft]),
                new PointF(this.corners[this.indexTopRight]),
                new PointF(this.corners[this.indexBottomLeft]),
                new PointF(this.corners[this.indexBottomRight])};
    }

    protected void setCorners(PointF[] points)
    {
        this.corners[0] = new PointF(points[0]);
        this.corners[1] = new PointF(points[1]);
        this.corners[2] = new PointF(points[2]);
        this.corners[3] = new PointF(points[3]);
    }

    protected void setCorner(int index, PointF value)
    {
        this.corners[index] = new PointF(value.x, value.y);
    }

    protected PointF[] rectToCorners(RectF rect)
    {
        return new PointF[] {
                new PointF(rect.left, rect.top),
                new PointF(rect.right, rect.top),
                new PointF(rect.left, rect.bottom),
                new PointF(rect.right, rect.bottom)};
    }

    /**
     * Flattens the corners to x,y pairs in top-left, top-right, bottom-left, bottom-right order,
     * which is the row order a 1x1 bitmap mesh uses for its four vertices.
     */
    protected float[] cornersToFloats(PointF[] p)
    {

        return new float[]
                {
                    p[0].x, p[0].y,
                    p[1].x, p[1].y,
                    p[2].x, p[2].y,
                    p[3].x, p[3].y
                };
    }

    /**
     * Deletes the previously set file, if it exists, before storing the new path; setTempPath does
     * the same for the temp file.
     */
    void setMainPath(String mainPath)
    {
        this.releaseMainFile();
        this.mainPath = mainPath;
    }

    boolean hasMainFile()
    {
        return this.mainPath != null && new File(this.mainPath).exists();
    }

    /**
     * The path is cleared only when the file existed; a path to a missing file is left in place.
     */
    void releaseMainFile()
    {
        if (this.hasMainFile())
        {
            FileUtils.deleteFile(this.mainPath);
            this.mainPath = null;
        }
    }

    void setTempPath(String tempPath)
    {
        this.releaseTempFile();
        this.tempPath = tempPath;
    }

    boolean hasTempFile()
    {
        return this.tempPath != null && new File(this.tempPath).exists();
    }

    void releaseTempFile()
    {
        if (this.hasTempFile())
        {
            FileUtils.deleteFile(this.tempPath);
            this.tempPath = null;
        }
    }

    /**
     * Loads the main or temp image from disk on each call and recycles it at the end, so no bitmap
     * is kept between draws.
     */
    void drawSprite(Canvas canvas, boolean useMainPath) throws OutOfMemoryError
    {
        RectF rect = this.computeBounds();
        Bitmap img = BitmapUtils.loadBitmap(useMainPath ? this.mainPath : this.tempPath);

        if (img != null)
        {
            if (useMainPath)
            {
                // With a temp file present, the main image is drawn unscaled at the draw
                // rectangle, with negative offsets clamped to 0. Otherwise it is stretched over
                // the corners as a one-cell mesh, which also applies any rotation.
                if (this.hasTempFile())
                {
                    Rect dstRect = this.getDrawRect(rect);
                    canvas.drawBitmap(img, (float)Math.max(0, dstRect.left), (float)Math.max(0, dstRect.top), bitmapPaint);
                }
                else
                {
                    this.meshVertices = this.cornersToFloats(this.corners != null ? this.corners : this.rectToCorners(rect));
                    canvas.drawBitmapMesh(img, 1, 1, this.meshVertices, 0, null, 0, bitmapPaint);
                }
            }
            else
            {
                Rect dstRect = this.getDrawRect(rect);
                // SRC replaces destination pixels, alpha included, instead of blending with them;
                // the shared paint is then set back to SRC_OVER.
                bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
                canvas.drawBitmap(img, (float)dstRect.left, (float)dstRect.top, bitmapPaint);
                bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            }
        }

        BitmapUtils.recycleBitmap(img);
    }

    /**
     * BaseObjectSprite subclasses use their cached integer bounds directly. Others round the float
     * bounds outward, e.g. left 1.2 and right 3.7 become 1 and 4.
     */
    private Rect getDrawRect(RectF rect)
    {
        Rect dstRect;

        if (this instanceof BaseObjectSprite)
        {
            dstRect = ((BaseObjectSprite)this).cacheBounds;
        }
        else
        {
            dstRect = new Rect();
            rect.roundOut(dstRect);
        }

        return dstRect;
    }
}
