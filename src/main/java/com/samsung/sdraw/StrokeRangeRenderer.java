/*
 * Renders a stroke as softly blurred filled circles, one per point, with a paint that copies the
 * sprite paint's color and alpha at init. updateRange picks the window of points to draw and grows
 * the sprite bounds. draw paints that window, or every point while holding the sprite's point lock
 * during a full redraw.
 */
package com.samsung.sdraw;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.Vector;

class StrokeRangeRenderer implements Renderer {
    private StrokeSprite sprite;
    private RectF bounds;
    private int startIndex;
    private int endIndex;
    private Paint strokePaint;
    private Vector<StrokePoint> points;
    private Paint basePaint;

    StrokeRangeRenderer() {
    }

    @Override
    public void init(StrokeSprite sprite) {
        this.sprite = sprite;
        this.basePaint = sprite.getPaint();
        this.points = sprite.getStrokePoints();
        this.bounds = new RectF();
        this.strokePaint = new Paint();
        this.strokePaint.setAntiAlias(true);
        this.strokePaint.setDither(true);
        this.strokePaint.setColor(this.basePaint.getColor());
        this.strokePaint.setStyle(Paint.Style.FILL);
        this.strokePaint.setStrokeWidth(1.0F);
        this.strokePaint.setAlpha(this.basePaint.getAlpha());
        // A 1-pixel normal blur softens each circle's edge.
        this.strokePaint.setMaskFilter(new BlurMaskFilter(1.0F, BlurMaskFilter.Blur.NORMAL));
    }

    @Override
    public RectF updateRange(int startIndex, boolean useInterpolation) {
        if (startIndex != -1) {
            // 0 restarts from the first point, any other index resumes just after it, and -1 keeps
            // the start while moving the end to the current size.
            this.startIndex = startIndex == 0 ? 0 : startIndex + 1;
            this.endIndex = this.points.size();
        } else {
            this.endIndex = this.points.size();
        }

        return this.updateBounds();
    }

    @Override
    public void draw(Canvas canvas, RectF dirtyRect) {
        Vector<StrokePoint> points = this.sprite.getStrokePoints();
        if (this.sprite.isFullRedraw()) {
            try {
                this.sprite.pointLock.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            this.startIndex = 0;
            this.endIndex = points.size();
        }

        // The size check stops early if the list is shorter than endIndex.
        for(int i = this.startIndex; i < this.endIndex && points.size() > i; ++i) {
            StrokePoint point = points.get(i);
            this.drawPoint(canvas, point, i);
        }

        // Released only when the full-redraw branch above acquired it.
        if (this.sprite.isFullRedraw()) {
            this.sprite.pointLock.release();
        }

    }

    private RectF updateBounds() {
        if (this.startIndex < this.points.size()) {
            this.bounds = this.pointBounds(this.points.get(this.startIndex));

            for(int i = this.startIndex + 1; i < this.endIndex; ++i) {
                StrokePoint point = this.points.get(i);
                RectF pointRect = this.pointBounds(point);
                this.bounds.union(pointRect);
            }

            // Padded by one pixel here and again after truncation to whole pixels, so the sprite
            // bounds grow by about two pixels around the points while the returned bounds carry
            // one.
            this.bounds.inset(-1.0F, -1.0F);
            Rect boundsRect = new Rect((int)this.bounds.left, (int)this.bounds.top, (int)this.bounds.right, (int)this.bounds.bottom);
            boundsRect.inset(-1, -1);
            this.sprite.getBounds().union(new RectF(boundsRect));
            return this.bounds;
        } else {
            return this.bounds;
        }
    }

    private void drawPoint(Canvas canvas, StrokePoint point, int index) {
        // Alpha is clamped to 50 to 153: opacity 0.1 gives 25.5 and is raised to 50, and opacity
        // 0.9 gives 229.5 and is cut to 153.
        this.strokePaint.setAlpha((int)Math.max(50.0F, Math.min(153.0F, point.opacity * 255.0F)));
        canvas.drawCircle(point.x, point.y, point.radius, this.strokePaint);
    }

    private RectF pointBounds(StrokePoint point) {
        float radius = point.radius;
        int inset = (int)(radius * 2.0F);
        RectF bounds = new RectF(0.0F, 0.0F, (float)inset, (float)inset);
        bounds.offset(point.x - radius, point.y - radius);
        return bounds;
    }

    @Override
    public void release() {
    }
}
