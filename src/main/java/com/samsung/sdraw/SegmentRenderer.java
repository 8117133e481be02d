/*
 * Renders a stroke as speckled rounded squares, one per point, each clipped to one of five random
 * region variants cached per whole-pixel radius. The variant picked for each point index is
 * recorded, so a full redraw whose record covers every point replays the same speckle; otherwise
 * new random picks are made. updateRange sets the window of points to draw and grows the sprite
 * bounds, and draw paints that window. During a full redraw, draw holds the sprite's point lock
 * and repaints all points relative to an origin.
 */
package com.samsung.sdraw;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Random;
import java.util.Vector;

class SegmentRenderer implements Renderer {
    private BitmapPaint brushSource;
    private Bitmap texture;
    private RectF bounds;
    private int startIndex;
    private int endIndex;
    private Vector<StrokePoint> points;
    private StrokeSprite sprite;
    /**
     * Variant number, 0 to 4, chosen for each point, by point index; filled in order as points are
     * first drawn.
     */
    private LinkedList<Integer> variantIndices;
    /**
     * Top-left of the sprite area; regions are built around 0,0 and translated relative to this.
     */
    private PointF origin;
    /**
     * Static and shared by every renderer: each whole-pixel radius maps to five region variants,
     * built once and never removed by this class.
     */
    private static LinkedHashMap<Integer, Vector<Region>> regionCache;
    /**
     * Both generators are seeded from the clock and together drive the random sizes and spacing in
     * buildRegionVariants.
     */
    XorShiftRandom noise;
    Random random;

    SegmentRenderer() {
        this.noise = new XorShiftRandom(System.currentTimeMillis());
        this.random = new Random(System.currentTimeMillis());
    }

    @Override
    public void init(StrokeSprite sprite) {
        this.sprite = sprite;
        this.brushSource = sprite.getPaint();
        // Starting alpha only; drawSegment overwrites it from each point's opacity.
        this.brushSource.setAlpha(160);
        this.points = sprite.getStrokePoints();
        this.texture = this.brushSource.getBitmap();
        this.bounds = new RectF();
        this.origin = new PointF();
        if (regionCache == null) {
            regionCache = new LinkedHashMap<>();
        }

        this.variantIndices = new LinkedList<>();
    }

    @Override
    public RectF updateRange(int startIndex, boolean useInterpolation) {
        if (startIndex != -1) {
            // 0 restarts from the first point, and any other index resumes just after it;
            // updateRange(9) with 15 points sets the window to 10 up to 15. With -1 the start
            // stays and only the end moves to the current size.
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
        boolean recreate = false;
        // A full redraw holds the sprite's point lock, widens the window to all points and takes
        // its origin from cacheBounds when present, else from the sprite bounds.
        if (this.sprite.isFullRedraw()) {
            try {
                this.sprite.pointLock.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            this.startIndex = 0;
            this.endIndex = points.size();
            if (this.sprite.cacheBounds != null) {
                this.origin.set(this.sprite.cacheBounds.left, this.sprite.cacheBounds.top);
            } else {
                this.origin.set(this.sprite.getBounds().left, this.sprite.getBounds().top);
            }

            // every point already has a stored region variant, so replay them
            recreate = this.variantIndices.size() == this.endIndex;
        }

        // The lock taken above is released on this early return as well as at the end.
        if (points.size() <= 0 || this.startIndex == this.endIndex) {
            if (this.sprite.isFullRedraw()) {
                this.sprite.pointLock.release();
            }

            return;
        }

        StrokePoint from;
        StrokePoint to;
        int i;
        if (recreate) {
            from = points.get(this.startIndex);

            // The size check stops the loop if the list is shorter than endIndex.
            for(i = this.startIndex; i < this.endIndex && points.size() > i; ++i) {
                to = points.get(i);
                this.drawSegmentReplay(canvas, from, to, i);
                from = to;
            }
        } else {
            from = points.get(this.startIndex);

            for(i = this.startIndex; i < this.endIndex && points.size() > i; ++i) {
                to = points.get(i);
                this.drawSegment(canvas, from, to, i);
                from = to;
            }
        }

        if (this.sprite.isFullRedraw()) {
            this.sprite.pointLock.release();
        }

    }

    private RectF updateBounds() {
        // Unions the square of each point in the window, widens the result by one pixel after
        // truncating to whole pixels and merges that into the sprite bounds; the returned window
        // bounds lack that pixel. When startIndex is past the list, the previous bounds are
        // returned unchanged.
        if (this.startIndex < this.points.size()) {
            this.bounds = this.pointBounds(this.points.get(this.startIndex));

            for(int i = this.startIndex + 1; i < this.endIndex; ++i) {
                StrokePoint point = this.points.get(i);
                RectF pointRect = this.pointBounds(point);
                this.bounds.union(pointRect);
            }

            Rect boundsRect = new Rect((int)this.bounds.left, (int)this.bounds.top, (int)this.bounds.right, (int)this.bounds.bottom);
            boundsRect.inset(-1, -1);
            this.sprite.getBounds().union(new RectF(boundsRect));
            return this.bounds;
        } else {
            return this.bounds;
        }
    }

    private void drawSegment(Canvas canvas, StrokePoint from, StrokePoint to, int index) {
        canvas.save();
        this.clipToRandomRegion(canvas, to, index);
        // Opacity from 0 to 1 becomes an alpha; 0.5 gives 127.
        this.brushSource.setAlpha((int)(to.opacity * 255.0F));
        // A square of side twice the radius with corners rounded by half the radius, drawn inside
        // the speckled clip.
        RectF dest = new RectF(to.x - to.radius, to.y - to.radius, to.x + to.radius, to.y + to.radius);
        // Drawing is synchronized on the brush bitmap so it does not overlap other code that locks
        // the same bitmap.
        synchronized(this.texture) {
            canvas.drawRoundRect(dest, to.radius / 2.0F, to.radius / 2.0F, this.brushSource);
        }

        canvas.restore();
    }

    private void drawSegmentReplay(Canvas canvas, StrokePoint from, StrokePoint to, int index) {
        canvas.save();
        this.clipToRegion(canvas, to, index);
        this.brushSource.setAlpha((int)(to.opacity * 255.0F));
        RectF dest = new RectF(to.x - to.radius, to.y - to.radius, to.x + to.radius, to.y + to.radius);
        synchronized(this.texture) {
            canvas.drawRoundRect(dest, to.radius / 2.0F, to.radius / 2.0F, this.brushSource);
        }

        canvas.restore();
    }

    private RectF pointBounds(StrokePoint point) {
        float radius = point.radius;
        // The square's side is twice the radius, truncated; radius 2.6 gives 5, and the square is
        // offset to sit on the point.
        int inset = (int)(radius * 2.0F);
        RectF bounds = new RectF(0.0F, 0.0F, (float)inset, (float)inset);
        bounds.offset(point.x - radius, point.y - radius);
        return bounds;
    }

    @Override
    public void release() {
    }

    private void clipToRandomRegion(Canvas canvas, StrokePoint point, int index) {
        int radius = (int)point.radius;
        this.buildRegionVariants(radius);
        int count;
        // Reuses the variant already recorded for this index; otherwise picks one of 0 to 4 and
        // appends it. Appending lines list position up with index because draw visits indices in
        // order.
        if (this.variantIndices.size() - 1 >= index && this.variantIndices.get(index) != null) {
            count = this.variantIndices.get(index);
        } else {
            count = Math.abs(new Random().nextInt(5));
            this.variantIndices.add(count);
        }

        if (regionCache.containsKey(radius)) {
            // The cached region is copied before translating so the cache keeps its 0,0 placement;
            // the offset is rounded to whole pixels.
            Region r = new Region(regionCache.get(radius).get(count));
            r.translate(Math.round(point.x - this.origin.x), Math.round(point.y - this.origin.y));
            canvas.clipPath(toCanvasPath(r));
        }

    }

    private void clipToRegion(Canvas canvas, StrokePoint point, int index) {
        int radius = (int)point.radius;
        this.buildRegionVariants(radius);
        // Requires a variant already recorded for index; draw replays only when the recorded count
        // equals the point count.
        int count = this.variantIndices.get(index);
        if (regionCache.containsKey(radius)) {
            Region r = new Region(regionCache.get(radius).get(count));
            r.translate(Math.round(point.x - this.origin.x), Math.round(point.y - this.origin.y));
            canvas.clipPath(toCanvasPath(r));
        }

    }

    /**
     * Regions are placed in pixels from the origin; a path clip follows the canvas matrix, so the
     * origin is added back.
     */
    private Path toCanvasPath(Region r) {
        Path path = r.getBoundaryPath();
        path.offset(this.origin.x, this.origin.y);
        return path;
    }

    // Builds five randomly speckled clip regions for the given radius.
    private void buildRegionVariants(int radius) {
        // Each variant covers x from -radius to radius and y from -1.1 to 1.1 times the radius,
        // -11 to 11 for radius 10, filled with small rectangles of random half-width and
        // half-height. Steps are random too, each at least 1 pixel, so the gaps differ between
        // variants.
        if (!regionCache.containsKey(radius)) {
            Vector<Region> regions = new Vector<>();
            float extent = (float)radius;
            float x1 = -extent;
            float y1 = (float)((double)(-extent) * 1.1D);
            float y2 = (float)((double)extent * 1.1D);

            for(int variant = 0; variant < 5; ++variant) {
                Region r = new Region();
                float xStep;

                for(float xf = x1; xf < extent; xf = 4.0F * xStep + xf + 1.0F) {
                    xStep = Math.abs(this.noise.nextFloat()) * (float)this.random.nextInt(4);
                    float yStep;

                    for(float yf = y1; yf < y2; yf = 5.0F * yStep + yf + 1.0F) {
                        yStep = Math.abs(this.noise.nextFloat()) * (float)this.random.nextInt(3);
                        float max = Math.abs(this.noise.nextFloat()) * (float)this.random.nextInt(4);
                        r.op((int)(xf - max), (int)(yf - yStep), (int)(xf + max), (int)(yf + yStep), Region.Op.UNION);
                        // The next column advance is capped by the smallest half-width used in
                        // this column.
                        xStep = Math.min(xStep, max);
                    }
                }

                regions.add(r);
            }

            regionCache.put(radius, regions);
        }

    }
}
