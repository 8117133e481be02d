/*
 * Turns a stroke sprite's samples into filled outline paths and draws them. init must run before
 * anything else; it takes the sprite's paint and point lists and picks join, cap and brush
 * helpers. A call with index 0 starts the stroke with a cap, a positive index adds the samples
 * from there on as one closed outline, and -1 adds the end cap. Each piece goes into segmentPath
 * and is appended to fullPath. Bounds grow in boundsAccumulator and in the sprite's own bounds,
 * and release empties both paths.
 */
package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Join;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import com.samsung.sdraw.StrokeSprite.Type;

import java.util.Vector;

/**
 * Builds a stroke as a filled outline, right edge (the max side points) forward and left edge
 * backward, so that it turns clockwise as the cap and join discs do and they fill together; it
 * draws only the newest segment while the pen is down and the whole stroke once drawing ends.
 */
class StrokeRenderer2 implements Renderer {
    private Vector<PathPoint> points;

    /**
     * Per-sample edge points: minX/minY and maxX/maxY are the two sides of the stroke width at a
     * sample.
     */
    private Vector<StrokePoint> samples;
    /**
     * Indices where a join was recorded; updateRange replays them when a stroke starts.
     */
    private Vector<Integer> pendingIndices;

    private Path segmentPath;
    private Path fullPath;
    /**
     * Returned to callers by reference, so later calls change the rectangle a caller already
     * holds.
     */
    private RectF boundsAccumulator;
    private Paint paint;
    private StrokePoint lastSample;
    private JoinDecorator joinDecorator;
    private CapDecorator capDecorator;
    private BrushEffect brushEffect;
    private StrokeSprite sprite;
    /**
     * Area the brush effect changed last time; it is joined with the new area so the region to
     * repaint covers both.
     */
    private RectF lastBounds;

    @Override
    public void init(StrokeSprite stroke) {
        sprite = stroke;
        paint = sprite.getPaint();
        points = stroke.getPathPoints();
        samples = stroke.getStrokePoints();
        // Only updateRange fills and clears this list; buildStroke adds to it but never clears
        // it.
        pendingIndices = new Vector<Integer>();
        segmentPath = new Path();
        fullPath = new Path();
        boundsAccumulator = new RectF();

        initJoinAndCap();

        initBrush();
    }

    private void initJoinAndCap() {
        // stroke join style
        if (paint.getStrokeJoin() == Join.ROUND) {
            // A round join is built by StrokePathBuilder.
            joinDecorator = new StrokePathBuilder();
        } else if (paint.getStrokeJoin() == Join.BEVEL) {
            joinDecorator = new BevelJoinDecorator();
        }

        // stroke cap style
        if (paint.getStrokeCap() == Cap.ROUND) {
            capDecorator = new RoundCapDecorator();
        } else if (paint.getStrokeCap() == Cap.SQUARE) {
            capDecorator = new SquareCapDecorator();
        }

    }

    private void initBrush() {

        switch (sprite.getType()) {
        // Only the Hightlighter type gets the gradient brush; every other type uses the default
        // effect.
        case Hightlighter:
            brushEffect = new GradientStrokeRenderer();
            break;
        default:
            brushEffect = new DefaultBrushEffect();
            break;
        }

        brushEffect.init(sprite);
        lastBounds = new RectF();
    }

    /**
     * Same steps as updateRange, except that it records a join index only for sharp shapes and
     * never replays or clears those indices.
     */
    public RectF buildStroke(int fromIndex, boolean sharpShape) {
        RectF retBounds = new RectF();

        if (segmentPath == null || fullPath == null || samples.isEmpty()) {
            retBounds = new RectF();
        } else {
            RectF bounds = new RectF();

            // 3. calculate point count
            int sampleCount = samples.size();

            // 4. initialize path
            segmentPath.reset();

            // 5. add beginning cap
            if (fromIndex == 0) {
                PathPoint firstPoint = points.firstElement();

                // 패스가 이어질경우
                if (points.size() >= 2) {
                    // The brush effect starts only once at least two path points exist; its return
                    // value is the area it changed.
                    bounds = brushEffect.updateStroke(true);
                    brushEffect.setStarted(true);
                }

                // starting point
                fullPath.moveTo(firstPoint.x, firstPoint.y);

                // add capDecorator
                capDecorator.buildPath(sprite, segmentPath, samples.firstElement());

            } else if (fromIndex == -1) { // add ending cap
                // ending
                if (!samples.isEmpty()) {
                    // The end cap is built around the last sample, and the brush effect is told
                    // the stroke has ended.
                    capDecorator.buildPath(sprite, segmentPath, samples.lastElement());
                    bounds = brushEffect.updateStroke(false);
                }
            } else {
                // A sharp shape gets a join built from the previous segment's end sample.
                // Otherwise a straight edge runs across that sample's width so the new outline
                // meets the old one. Either way lastSample must have been set by an earlier call.
                if (sharpShape) {
                    // add joinDecorator
                    pendingIndices.add(fromIndex);

                    joinDecorator.buildSegment(sprite, fromIndex, segmentPath, lastSample);
                } else {
                    // add line connect stroke width from current point and add from previous point  
                    segmentPath.moveTo(lastSample.minX, lastSample.minY);
                    segmentPath.lineTo(lastSample.maxX, lastSample.maxY);
                }
            }

            // 6.1 draw line when 1 sample added
            if (fromIndex != -1) {
                // With one sample only, the cap is closed and stored, and the method returns an
                // empty rectangle without touching the bounds.
                if (sampleCount == 1) {
                    segmentPath.close();
                    fullPath.addPath(segmentPath);
                    lastSample = new StrokePoint(samples.firstElement());

                    return new RectF();
                }

                // 6.2 update stroke when sample is not 1
                // right of line
                StrokePoint sample = null;
                // One side is traced forward through the max points, then the other side back
                // through the min points, closing a ring. E.g. fromIndex 3 and 6 samples gives max
                // 3,4,5 then min 5,4,3.
                for (int i = fromIndex; i < sampleCount; i++) {
                    sample = samples.get(i);
                    segmentPath.lineTo(sample.maxX, sample.maxY);
                }

                // remembering
                if (sample != null) {
                    if (lastSample != null) {
                        lastSample = null;
                    }
                    // A new StrokePoint built from the newest sample; it starts the next segment
                    // and centres the round-join disc in draw.
                    lastSample = new StrokePoint(sample);
                }

                // left of line
                for (int i = sampleCount - 1; i >= fromIndex; i--) {
                    sample = samples.get(i);
                    segmentPath.lineTo(sample.minX, sample.minY);
                }

                segmentPath.close();
            }

            // 7. update stroke
            fullPath.addPath(segmentPath);

            // 8. update bounds
            computeStrokeBounds();

            // 9. when note up, reseting
            if (fromIndex == -1) {
                // After the end cap the segment is emptied; fullPath keeps everything.
                segmentPath.reset();
            }

            // 10. add jetsam
            if (!bounds.isEmpty()) {
                // Because computeStrokeBounds overwrote the accumulator with the latest segment's
                // box, the brush areas are added on top of it here.
                boundsAccumulator.union(bounds);
                boundsAccumulator.union(lastBounds);

                sprite.getBounds().union(bounds);
                lastBounds = bounds;
            }

            // 11. return the bounds
            if (sprite.getType() == Type.Blur || sprite.getType() == Type.Emboss) {
                // Blur and Emboss return the sprite's whole bounds object, while other types get
                // only the latest segment area.
                retBounds = sprite.getBounds();
            } else {
                retBounds = boundsAccumulator;
            }
        }

        return retBounds;
    }

    @Override
    public RectF updateRange(int fromIndex, boolean sharpShape) {
        RectF retBounds = new RectF();

        if (segmentPath == null || fullPath == null || samples.isEmpty()) {
            retBounds = new RectF();
        } else {
            RectF bounds = new RectF();

            // 3. calculate point count
            int sampleCount = samples.size();

            // 4. initialize path
            segmentPath.reset();

            // 5. add beginning cap
            if (fromIndex == 0) {
                PathPoint firstPoint = points.firstElement();
                
                //패스가 이어질경우
                if(points.size() >= 2)
                {
                    bounds = brushEffect.updateStroke(true);
                    brushEffect.setStarted(true);
                }
                
                // starting point
                fullPath.moveTo(firstPoint.x, firstPoint.y);

                // add capDecorator
                capDecorator.buildPath(sprite, segmentPath, samples.firstElement());

            } else if (fromIndex == -1) { // add ending cap
                // ending
                if (!samples.isEmpty()) {
                    capDecorator.buildPath(sprite, segmentPath, samples.lastElement());
                    bounds = brushEffect.updateStroke(false);
                }
            } else {
                // add joinDecorator
                pendingIndices.add(fromIndex);

                if (sharpShape) {
                    joinDecorator.buildSegment(sprite, fromIndex, segmentPath, lastSample);
                } else {
                    // add line connect stroke width from current point and add from previous point  
                    segmentPath.moveTo(lastSample.minX, lastSample.minY);
                    segmentPath.lineTo(lastSample.maxX, lastSample.maxY);
                }
            }

            // 6.1 draw line when 1 sample added
            if (fromIndex != -1) {
                if (sampleCount == 1) {
                    segmentPath.close();
                    fullPath.addPath(segmentPath);
                    lastSample = new StrokePoint(samples.firstElement());

                    return new RectF();
                }

                // 6.2 update stroke when sample is not 1
                // right of line
                StrokePoint sample = null;
                for (int i = fromIndex; i < sampleCount; i++) {
                    sample = samples.get(i);
                    segmentPath.lineTo(sample.maxX, sample.maxY);
                }

                // remembering
                if (sample != null) {
                    if (lastSample != null) {
                        lastSample = null;
                    }
                    lastSample = new StrokePoint(sample);
                }

                // left of line
                for (int i = sampleCount - 1; i >= fromIndex; i--) {
                    sample = samples.get(i);
                    segmentPath.lineTo(sample.minX, sample.minY);
                }

                segmentPath.close();
            }

            // 6.3 join the vortex point each stroke 
            if(fromIndex == 0)
            {
                // At a start, joins are rebuilt for every index recorded since the last end, with
                // no previous sample passed.
                for (int pendingIndex : pendingIndices) {
                    joinDecorator.buildSegment(sprite, pendingIndex, segmentPath, null);
                }
            }
            
            // 7. update stroke
            fullPath.addPath(segmentPath);

            // 8. update bounds
            computeStrokeBounds();

            // 9. when note up, reseting
            if (fromIndex == -1) {
                segmentPath.reset();
                // The list is emptied and its storage shrunk at the end of each stroke.
                pendingIndices.clear();
                pendingIndices.setSize(0);
                pendingIndices.trimToSize();
            }

            // 10. add jetsam
            if (!bounds.isEmpty()) {
                boundsAccumulator.union(bounds);
                boundsAccumulator.union(lastBounds);

                sprite.getBounds().union(bounds);
                lastBounds = bounds;
            }

            // 11. return the bounds
            if (sprite.getType() == Type.Blur || sprite.getType() == Type.Emboss) {
                retBounds = sprite.getBounds();
            } else {
                retBounds = boundsAccumulator;
            }
        }

        return retBounds;
    }

    @Override
    public void draw(Canvas c, RectF screenRect) {
        if (segmentPath == null || fullPath == null || paint == null)
            return;

        c.save();

        // while drawing only the current segment is painted, otherwise the whole stroke
        if (sprite.isDrawing() && !sprite.isDrawingFinished()) {
            if (paint.getStrokeJoin() == Join.ROUND && lastSample != null) {
                c.drawCircle(lastSample.x, lastSample.y, lastSample.radius, paint);
            }
            
            // The brush effect is painted during drawing only when exactly four path points exist.
            if(points.size() == 4)
            {
                brushEffect.draw(c);
            }

            c.drawPath(segmentPath, paint);
        } else {
            // The finished stroke is clipped to a copy of the screen rectangle.
            c.clipRect(new RectF(screenRect));

            brushEffect.draw(c);

            // A selected Eraser stroke also gets the dashed outline, drawn before the fill.
            if (sprite.isSelected() && sprite.getType() == Type.Eraser) {
                c.drawPath(fullPath, outlinePaint);
            }

            c.drawPath(fullPath, paint);

            // Clearing lastSample after a full draw also drops the round-join disc.
            if (lastSample != null) {
                lastSample = null;
            }
        }

        c.restore();
    }

    /**
     * Shared by all instances: a 2-pixel black outline of 2-pixel dashes and 3-pixel gaps, with
     * phase 1.
     */
    private static final Paint outlinePaint = new Paint() {
        {
            setAntiAlias(true);
            setStyle(Style.STROKE);
            setColor(Color.BLACK);
            setStrokeWidth(2.0f);
            setPathEffect(new DashPathEffect(new float[] {
                    2, 3
            }, 1));
        }
    };

    // method to reset this object
    @Override
    public void release() {
        // Only the paths and lastSample are reset; boundsAccumulator, pendingIndices and the
        // helpers are kept.
        if (segmentPath == null || fullPath == null)
            return;

        fullPath.reset();
        fullPath = new Path();

        segmentPath.reset();
        segmentPath = new Path();

        if (lastSample != null) {
            lastSample = null;
        }
    }

    /**
     * Takes the current segment's box, pads it by the stroke width on each side (twice that width
     * for Eraser), widens it to whole pixels plus one, and adds it to the sprite's bounds. E.g.
     * box (10,20)-(30,40) with width 4 becomes (6,16)-(34,44), and the sprite gets (5,15)-(35,45).
     */
    private RectF computeStrokeBounds() {
        RectF rcRet = new RectF();
        float halfStrokeWidth = 0;

        if(sprite.getType() == Type.Eraser)
            halfStrokeWidth = paint.getStrokeWidth() * 2.0f;
        else
            halfStrokeWidth = paint.getStrokeWidth();
        

        segmentPath.computeBounds(rcRet, false);

        // An empty segment leaves the accumulator as it was; otherwise the accumulator is replaced
        // by this segment's box, not joined with it.
        if (rcRet.isEmpty()) {
            rcRet = boundsAccumulator;
        } else {
            boundsAccumulator.set(rcRet.left, rcRet.top, rcRet.right, rcRet.bottom);
            boundsAccumulator.sort();
            boundsAccumulator.inset(-halfStrokeWidth, -halfStrokeWidth);
            Rect rect = new Rect((int) boundsAccumulator.left, (int) boundsAccumulator.top, (int) boundsAccumulator.right, (int) boundsAccumulator.bottom);
            rect.inset(-1, -1);
            sprite.getBounds().union(new RectF(rect));
            rcRet = boundsAccumulator;
        }

        return rcRet;
    }
}
