package com.samsung.sdraw;

/**
 * Drawing point with the plane geometry helpers the sprites and renderers share.
 */
class PointF extends android.graphics.PointF {

    public PointF() {
    }

    public PointF(float x, float y) {
        super(x, y);
    }

    public PointF(android.graphics.PointF p) {
        super(p.x, p.y);
    }

    public void translate(float dx, float dy) {
        offset(dx, dy);
    }

    public static float calculateDistance(android.graphics.PointF a, android.graphics.PointF b) {
        return (float) Math.hypot(b.x - a.x, b.y - a.y);
    }

    /**
     * True when p lies to the left of the line a->b, taken with y pointing up (the inside of a
     * quad walked top-left, top-right, bottom-right, bottom-left in screen coordinates).
     */
    public static boolean counterClockWise(android.graphics.PointF a, android.graphics.PointF b, android.graphics.PointF p) {
        return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x) > 0;
    }

    /**
     * True when the vector (x2, y2) is turned clockwise on screen (y down) from (x1, y1).
     */
    public static boolean isClockWise(float x1, float y1, float x2, float y2) {
        return x1 * y2 - y1 * x2 > 0;
    }

    /**
     * True when the way from (x1, y1) to (x2, y2) heads left.
     */
    public static boolean calculateDirection(float x1, float y1, float x2, float y2) {
        return x2 < x1;
    }

    /**
     * Direction of the way from (x1, y1) to (x2, y2) in degrees, 0 along +x and 90 along +y.
     */
    public static float calculateDegree(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }
}
