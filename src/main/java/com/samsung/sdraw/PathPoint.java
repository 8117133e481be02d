package com.samsung.sdraw;

/**
 * One input point of a stroke: position, the width computed for it (pressure), the raw pen
 * pressure scaled to 0..1 (height), the event time and whether it was added by the stroke itself.
 */
class PathPoint extends PointF {
    public float pressure;
    public float height;
    public long time;
    public boolean extended;
    /** Stroke width at this point, the same value as pressure. */
    public float size;

    public PathPoint(PointF point, float height, float pressure, long time, boolean extended) {
        super(point);
        this.height = height;
        this.pressure = pressure;
        this.size = pressure;
        this.time = time;
        this.extended = extended;
    }
}
