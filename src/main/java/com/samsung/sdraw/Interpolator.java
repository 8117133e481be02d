/*
 * Turns a stroke's input points into the dense list of stroke points used to draw it. initialize
 * must run first; it stores the stroke and the two point vectors that every later method reads
 * from or appends to. While input arrives, addCubicFromTail smooths the newest four input points
 * into one curved span. finishStroke fills the remaining spans with eased straight segments, and
 * extendStroke appends input points beyond the last one along the line through the last two.
 */
package com.samsung.sdraw;

import java.util.Vector;

class Interpolator {

    protected Vector<StrokePoint> strokePoints;

    protected Vector<PathPoint> inputPoints;

    protected Setting setting;

    protected StrokeSprite stroke;

    protected StrokeWidthCalculator widthCalculator;

    /**
     * Linear blend: u = 0 gives a and u = 1 gives b; for example u = 0.25, a = 0, b = 8 gives 2.
     */
    public static float lerp(float u, float a, float b) {
        return (1 - u) * a + u * b;
    }

    /**
     * Eases from y1 to y2 along a half cosine wave, so values change slowly near both ends; y is
     * the fraction travelled. With y1 = 0 and y2 = 10, y = 0.5 gives 5, and y = 0.25 gives u ≈
     * 0.146, so about 1.46.
     */
    public static float cosineInterpolate(float y, float y1, float y2) {
        double u = (1 - Math.cos(y * Math.PI)) * .5;
        return (float) (y1 * (1 - u) + y2 * u);
    }

    /**
     * Evaluates a uniform cubic B-spline span over four control values, so the curve only
     * approaches x1 and x2. At u = 0 it gives (x0 + 4·x1 + x2) / 6 and at u = 1 it gives (x1 +
     * 4·x2 + x3) / 6, which is where the window shifted by one point starts; for 0, 6, 12, 18 the
     * span runs from 6 to 12.
     */
    public static float cubicBezier(float u, float x0, float x1, float x2, float x3) {
        float uu = u * u;
        float uuu = uu * u;
        return (x0 * (-uuu + 3 * uu - 3 * u + 1) + x1 * (3 * uuu - 6 * uu + 4) + x2 * (-3 * uuu + 3 * uu + 3 * u + 1) + uuu * x3) / 6;
    }

    /**
     * Must be called before any other instance method, because stroke, strokePoints and
     * inputPoints stay null until then.
     */
    public void initialize(StrokeSprite stroke, StrokeWidthCalculator widthCalculator) {
        this.stroke = stroke;
        this.widthCalculator = widthCalculator;
        strokePoints = stroke.getStrokePoints();
        inputPoints = stroke.getPathPoints();
    }

    /**
     * Samples r from 0 to 1 inclusive, so it adds steps + 1 points, both ends included; for 4
     * steps r takes 0, 0.25, 0.5, 0.75 and 1. computeSteps never returns less than 4, so the
     * division never has a zero divisor.
     */
    protected void addSegment(float x0, float y0, float p0, float z0, float x1, float y1, float p1, float z1) {
        int steps = computeSteps(x0, y0, p0, x1, y1, p1);

        for (int i = 0; i <= steps; i++) {
            float r = (float) i / steps;
            float x = cosineInterpolate(r, x0, x1);
            float y = cosineInterpolate(r, y0, y1);
            float p = cosineInterpolate(r, p0, p1);
            float z = cosineInterpolate(r, z0, z1);

            StrokePoint pt = new StrokePoint(x, y, p);
            pt.heightScale = z;
            pt.setVector(x1 - x0, y1 - y0, p, true);
            // Must run before the add, because afterwards lastElement would be pt itself and the
            // previous point would never be linked.
            connectLast(pt);
            strokePoints.add(pt);
        }
    }

    /**
     * Starts at i = 1 because the u = 0 point equals the u = 1 point of the previous window, so
     * the shared point is not added twice. The step count and each point's direction come from the
     * middle pair p1 to p2, which is the span this curve covers.
     */
    protected void addCubicSegment(float x0, float y0, float p0, float z0, float x1, float y1, float p1, float z1, float x2, float y2,
            float p2, float z2, float x3, float y3, float p3, float z3) {
        int steps = computeSteps(x1, y1, p1, x2, y2, p2);
        for (int i = 1; i <= steps; i++) {
            float r = (float) i / steps;

            float x = cubicBezier(r, x0, x1, x2, x3);
            float y = cubicBezier(r, y0, y1, y2, y3);
            float p = cubicBezier(r, p0, p1, p2, p3);
            float z = cubicBezier(r, z0, z1, z2, z3);

            StrokePoint pt = new StrokePoint(x, y, p);
            pt.heightScale = z;
            pt.setVector(x2 - x1, y2 - y1, p, true);
            connectLast(pt);
            strokePoints.add(pt);
        }
    }

    protected void addCubicSegmentCopy(float x0, float y0, float p0, float z0, float x1, float y1, float p1, float z1, float x2, float y2,
            float p2, float z2, float x3, float y3, float p3, float z3) {
        int steps = computeSteps(x1, y1, p1, x2, y2, p2);
        for (int i = 1; i <= steps; i++) {
            float r = (float) i / steps;

            float x = cubicBezier(r, x0, x1, x2, x3);
            float y = cubicBezier(r, y0, y1, y2, y3);
            float p = cubicBezier(r, p0, p1, p2, p3);
            float z = cubicBezier(r, z0, z1, z2, z3);

            StrokePoint pt = new StrokePoint(x, y, p);
            pt.heightScale = z;
            pt.setVector(x2 - x1, y2 - y1, p, true);
            connectLast(pt);

            strokePoints.add(pt);
        }
    }

    /**
     * Points the current last stroke point at pt while keeping that point's own widthScale; for
     * the first point of a stroke nothing is linked.
     */
    protected void connectLast(StrokePoint pt) {
        if (!strokePoints.isEmpty()) {
            StrokePoint last = strokePoints.lastElement();
            last.setVectorTo(pt.x, pt.y, last.widthScale);
        }
    }

    /**
     * Highlighter strokes use 32 steps by hand and 16 otherwise. Other types use 4, or by hand
     * 10·ln(|dx| + |dy|) floored at 4. For a hand move with |dx| + |dy| = 20, ln 20 ≈ 3.0 gives 29
     * steps after truncation; a zero move gives ln 0 = −∞ and so 4.
     */
    protected int computeSteps(float x0, float y0, float p0, float x1, float y1, float p1) {
        return stroke.getType() == StrokeSprite.Type.Hightlighter ? stroke.getInputMethod() == StrokeSprite.InputMethod.Hand ? 32 : 16
                : (stroke.getInputMethod() == StrokeSprite.InputMethod.Hand
                        ? (int) Math.max(4, 10 * (float) Math.log(Math.abs(x1 - x0) + Math.abs(y1 - y0))) : 4);
    }

    /**
     * Needs at least four input points and uses only the newest four, so calling it after each new
     * input point adds exactly one curved span. With fewer points it adds nothing and returns
     * false.
     */
    public boolean addCubicFromTail() {
        boolean success = false;
        int size = inputPoints.size();
        if (size > 3) {
            PathPoint p0 = inputPoints.get(size - 4);
            PathPoint p1 = inputPoints.get(size - 3);
            PathPoint p2 = inputPoints.get(size - 2);
            PathPoint p3 = inputPoints.get(size - 1);

            addCubicSegment(p0.x, p0.y, p0.pressure, p0.height, p1.x, p1.y, p1.pressure, p1.height, p2.x, p2.y, p2.pressure, p2.height,
                    p3.x, p3.y, p3.pressure, p3.height);
            success = true;
        }
        return success;
    }

    public boolean addCubicFromTailCopy() {
        boolean success = false;
        int size = inputPoints.size();
        if (size > 3) {
            PathPoint p0 = inputPoints.get(size - 4);
            PathPoint p1 = inputPoints.get(size - 3);
            PathPoint p2 = inputPoints.get(size - 2);
            PathPoint p3 = inputPoints.get(size - 1);

            addCubicSegmentCopy(p0.x, p0.y, p0.pressure, p0.height, p1.x, p1.y, p1.pressure, p1.height, p2.x, p2.y, p2.pressure,
                    p2.height, p3.x, p3.y, p3.pressure, p3.height);
            success = true;
        }
        return success;
    }

    /**
     * With fewer than two input points nothing is added.
     */
    public void finishStroke() {
        // add the remaining segments between the last input points, if any

        int size = inputPoints.size();
        if (size < 2) {
            return;
        } else if (size == 2) {
            PathPoint p0 = inputPoints.get(0);
            for (int i = 1; i < size; i++) {
                PathPoint p1 = inputPoints.get(i);
                addSegment(p0.x, p0.y, p0.pressure, p0.height, p1.x, p1.y, p1.pressure, p1.height);
                p0 = p1;
            }
            inputPoints.add(new PathPoint(new PointF(p0.x, p0.y), p0.height, p0.pressure, p0.time, true));
            return;
        }

        // Starts from index 1, so the span from index 0 to 1 gets no straight segment; five input
        // points give segments 1→2, 2→3 and 3→4.
        PathPoint p0 = inputPoints.get(1);
        for (int i = 2; i < size; i++) {
            PathPoint p1 = inputPoints.get(i);
            addSegment(p0.x, p0.y, p0.pressure, p0.height, p1.x, p1.y, p1.pressure, p1.height);
            p0 = p1;
        }
    }

    /**
     * Runs only for non-constant thickness, highlighter or Zenbrush strokes, and each branch
     * returns early with fewer than two input points. Each branch steps along the axis where the
     * last move p0→p1 was larger, then solves the line through both points for the other
     * coordinate. With m (or r) = p1.x·p0.y − p0.x·p1.y, y = (dy·x + m) / dx passes through p0 and
     * p1.
     */
    public void extendStroke() {
        if (stroke.getThicknessParameter() != StrokeSprite.ThicknessParameter.Constant || stroke.getType() == StrokeSprite.Type.Hightlighter
                || stroke.getType() == StrokeSprite.Type.Zenbrush) {
            if (stroke.getType() == StrokeSprite.Type.Hightlighter) {
                int size = inputPoints.size();
                if (size < 2) {
                    // can't extend it
                    return;
                }

                PathPoint p0 = inputPoints.get(size - 2);
                PathPoint p1 = inputPoints.get(size - 1);
                float absDx = Math.abs(p1.x - p0.x);
                float absDy = Math.abs(p1.y - p0.y);
                float x0;
                float y0;
                float dx = p1.x - p0.x;
                float dy = p1.y - p0.y;
                // The step is the pressure but at least 1, signed to follow the move. For p0 = (0,
                // 0), p1 = (10, 5) and pressure 3, this gives x0 = 13, y0 = 6.5, then x1 = 16, y1
                // = 8.
                float s = Math.max(1, p1.pressure);
                float k = p1.y - p0.y;
                float l = p1.x - p0.x;
                float m = p1.x * p0.y - p0.x * p1.y;

                // Stepping along the larger axis makes the divisor l or k the larger of the two
                // differences; when |dx| equals |dy| the y branch runs.
                if (absDx > absDy) {
                    if (dx < 0) {
                        s = -s;
                    }
                    x0 = p1.x + s;
                    y0 = (k * x0 + m) / l;
                } else {
                    if (dy < 0) {
                        s = -s;
                    }
                    y0 = p1.y + s;
                    x0 = (l * y0 - m) / k;
                }

                stroke.addPoint(x0, y0, p1.height, p1.time + 1, true);

                float x1;
                float y1;
                if (absDx > absDy) {
                    x1 = x0 + s;
                    y1 = (k * x1 + m) / l;
                } else {
                    y1 = y0 + s;
                    x1 = (l * y1 - m) / k;
                }
                stroke.addPoint(x1, y1, p1.height, p1.time + 1, true);
                return;
            } else if (stroke.getType() == StrokeSprite.Type.Solid) {
                int size = inputPoints.size();
                if (size < 2) {
                    return;
                }

                PathPoint p0 = inputPoints.get(size - 2);
                PathPoint p1 = inputPoints.get(size - 1);
                float y0;
                float x0;
                float dx = p1.x - p0.x;
                float dy = p1.y - p0.y;
                float absDx = Math.abs(dx);
                float absDy = Math.abs(dy);
                float s = Math.max(1, p1.pressure / stroke.scale);
                float m = p1.x * p0.y - p0.x * p1.y;
                if (absDx > absDy) {
                    if (dx < 0) {
                        s = -s;
                    }
                    x0 = p1.x + s;
                    y0 = (dy * x0 + m) / dx;
                } else {
                    if (dy < 0) {
                        s = -s;
                    }
                    y0 = p1.y + s;
                    x0 = (dx * y0 - m) / dy;
                }

                // Below scale 1 the first point is moved one more step before it is added, so it
                // lies 2s past p1, and each later step grows by 5%; with s = 2 the points lie at
                // +4, +6.1 and +8.305. The loop ends when the stroke reports its limit, and that
                // flag is reset here. It also ends when the newest stroke point's min and max
                // coincide on both axes.
                if (stroke.scale < 1) {
                    while (true) {
                        if (absDx > absDy) {
                            x0 += s;
                            y0 = (dy * x0 + m) / dx;
                        } else {
                            y0 += s;
                            x0 = (dx * y0 - m) / dy;
                        }

                        stroke.addPoint(x0, y0, 0, p1.time + 1, true);

                        if (stroke.isLimitReached()) {
                            stroke.setLimitReached(false);
                            break;
                        }

                        StrokePoint min = stroke.getStrokePoints().lastElement();
                        if (Math.abs(min.minX - min.maxX) == 0 && Math.abs(min.minY - min.maxY) == 0) {
                            break;
                        }
                        s *= 1.05f;
                    }
                } else {
                    stroke.addPoint(x0, y0, p1.height, p1.time + 1, true);
                }
                return;
            } else if (stroke.getType() == StrokeSprite.Type.Zenbrush) {
                int size = inputPoints.size();
                if (size < 2) {
                    return;
                }
                PathPoint p0 = inputPoints.get(size - 2);
                PathPoint p1 = inputPoints.get(size - 1);
                float x0;
                float y0;
                float dx = p1.x - p0.x;
                float dy = p1.y - p0.y;
                float absDx = Math.abs(dx);
                float absDy = Math.abs(dy);
                // Zenbrush steps are half the scaled pressure, at least 1, and four times larger
                // when the larger axis moved more than 5 and less than 15. The three appended
                // points lie s/2, s and 2s past p1; pressure 8, scale 1 and dx = 10 give s = 16
                // and points at +8, +16 and +32.
                float s = Math.max(1, p1.pressure / stroke.scale / 2);
                float r = p1.x * p0.y - p0.x * p1.y;

                float x1;
                float y1;

                if (absDx > absDy) {
                    if (absDx > 5 && absDx < 15) {
                        s *= 4;
                    }
                    if (dx < 0) {
                        s = -s;
                    }
                    x0 = p1.x + s / 2;
                    y0 = (dy * x0 + r) / dx;
                } else {
                    if (absDy > 5 && absDy < 15) {
                        s *= 4;
                    }

                    if (dy < 0) {
                        s = -s;
                    }
                    y0 = p1.y + s / 2;
                    x0 = (dx * y0 - r) / dy;
                }

                stroke.appendPoint(x0, y0, 0, p1.time + 1);

                if (absDx > absDy) {
                    x1 = x0 + s / 2;
                    y1 = (dy * x1 + r) / dx;
                } else {
                    y1 = y0 + s / 2;
                    x1 = (dx * y1 - r) / dy;
                }

                stroke.appendPoint(x1, y1, 0, p1.time + 1);

                float x2;
                float y2;
                if (absDx > absDy) {
                    x2 = x1 + s;
                    y2 = (dy * x2 + r) / dx;
                } else {
                    y2 = y1 + s;
                    x2 = (dx * y2 - r) / dy;
                }

                stroke.appendPoint(x2, y2, 0, p1.time + 1);
            } else {
                // The remaining non-constant types get one point a single step past p1, with
                // height 0.
                int size = inputPoints.size();
                if (size < 2) {
                    return;
                }
                PathPoint p0 = inputPoints.get(size - 2);
                PathPoint p1 = inputPoints.get(size - 1);
                float x0;
                float y0;
                float dx = p1.x - p0.x;
                float dy = p1.y - p0.y;
                float absDx = Math.abs(dx);
                float absDy = Math.abs(dy);
                float s = Math.max(1, p1.pressure / stroke.scale);
                float r = p1.x * p0.y - p0.x * p1.y;
                if (absDx > absDy) {
                    if (dx < 0) {
                        s = -s;
                    }
                    x0 = p1.x + s;
                    y0 = (dy * x0 + r) / dx;
                } else {
                    if (dy < 0) {
                        s = -s;
                    }
                    y0 = p1.y + s;
                    x0 = (dx * y0 - r) / dy;
                }

                stroke.addPoint(x0, y0, 0, p1.time + 1, true);
            }
        }
    }

    protected float distanceTo(StrokePoint p, float x, float y) {
        float dx = p.x - x;
        float dy = p.y - y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Tests if there is a point at distance of less than 1 unit within the last <code>count</code> points.
     */
    protected boolean isNearRecent(Vector<StrokePoint> points, int count, float x, float y) {
        // Checks at most count points, newest first, down to index 0. An empty vector or count 0
        // returns false.
        for (int i = 1; points.size() - i >= 0 && i <= count; i++) {
            if (distanceTo(points.get(points.size() - i), x, y) < 1) {
                return true;
            }
        }
        return false;
    }

    void setSetting(Setting setting) {
        this.setting = setting;
    }
}
