package com.samsung.sdraw;

import android.graphics.PointF;
import android.graphics.RectF;

/**
 * A stroke as its input events: pen type, colour, alpha, width and one point and pressure per
 * event. rectf and angle place it; originalRect is the area the points were drawn in.
 */
public class StrokeInfo extends ObjectInfo {
    public int type;
    public int color;
    public int alpha;
    public float width;
    public float[] pressure;
    public PointF[] points;
    public int meta_state;
    public long event_time;
    public RectF rectf;
    public RectF originalRect;
    public float angle;
    /** Whether rectf gives the stroke another place or size than the points were drawn in. */
    public boolean isScaled;

    public StrokeInfo(int type, int color, int alpha, float width, float[] pressure, PointF[] points, int meta_state,
            long event_time) {
        this.type = type;
        this.color = color;
        this.alpha = alpha;
        this.width = width;
        this.pressure = pressure;
        this.points = points;
        this.meta_state = meta_state;
        this.event_time = event_time;
    }
}
