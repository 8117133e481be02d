package com.samsung.sdraw;

import java.nio.ByteBuffer;

class StrokePoint extends PointF {
    public float offsetX = 0;
    public float offsetY = 0;
    public float pressure;
    public float widthScale = 1.0f, heightScale = 1.0f;
    /**
     * The side points: max is the point plus the offset (left of the way, on screen), min the
     * point less the offset.
     */
    public float maxX, maxY, minX, minY;
    /** Half the stroke width here, and the opacity (0..1) of the dot drawn here. */
    public float radius;
    public float opacity = 1.0f;

    public StrokePoint() {

    }

    public StrokePoint(float x, float y, float pressure) {
        this.set(x, y);
        this.pressure = pressure;
    }

    /**
     * Reads eleven floats (44 bytes) in this fixed order and advances the buffer. The writer must
     * use the same order.
     */
    public StrokePoint(ByteBuffer data) {
        this.x = data.getFloat();
        this.y = data.getFloat();
        this.offsetX = data.getFloat();
        this.offsetY = data.getFloat();
        this.maxX = data.getFloat();
        this.maxY = data.getFloat();
        this.minX = data.getFloat();
        this.minY = data.getFloat();
        this.pressure = data.getFloat();
        this.widthScale = data.getFloat();
        this.heightScale = data.getFloat();
    }

    public StrokePoint(StrokePoint point) {
        this(point.x, point.y, point.pressure);
        this.offsetX = point.offsetX;
        this.offsetY = point.offsetY;
        this.maxX = point.maxX;
        this.maxY = point.maxY;
        this.minX = point.minX;
        this.minY = point.minY;
        this.widthScale = point.widthScale;
        this.heightScale = point.heightScale;
        this.radius = point.radius;
        this.opacity = point.opacity;
    }


    /**
     * heightScale is left unchanged; the width is the offset's length, so it is also the radius.
     */
    private void setOffset(float offsetX, float offsetY, float widthScale) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.widthScale = widthScale;
        this.radius = widthScale;
    }


    /**
     * Uses the direction from this point toward (x, y). The vector is turned so the offset lies
     * across the direction of travel.
     */
    public void setVectorTo(float x, float y, float width) {
        this.setVector(x - this.x, y - this.y, width, true);
    }

    /*
     * Sets 'offsetX' and 'offsetY' to the vector (x, y) scaled to the given width,
     * turned a quarter turn first when isFromDirection is set, and updates the
     * min/max values. Does nothing for a (near) zero vector.
     */
    public void setVector(float x, float y, float width, boolean isFromDirection) {

        // (x, y) becomes (y, -x); for example, direction (1, 0) gives (0, -1).
        if (isFromDirection) {
            float tempX = x;
            x = y;
            y = -tempX;
        }

        float norm = (float) Math.sqrt(x * x + y * y);

        // For a near-zero vector, the previous offset, width and bounds are kept.
        if (Math.abs(norm) < 0.00012357884F)
            return;

        // Example: vector (3, 4) with width 2 gives norm 5, scale 0.4 and offset (1.2, 1.6).
        float scale = width / norm;
        this.setOffset(x * scale, y * scale, width);

        this.updateBounds();
    }

    private void updateBounds() {
        // Max and min are positional, not ordered. With a negative offset, maxX is less than minX.
        this.maxX = this.x + offsetX;
        this.maxY = this.y + offsetY;

        this.minX = this.x - offsetX;
        this.minY = this.y - offsetY;
    }

    /**
     * Returns the point at distance width from this point toward the given point. For example, (0,
     * 0) toward (3, 4) with width 10 gives (6, 8). Coincident points give an unset new PointF.
     */
    public PointF pointTowards(StrokePoint point, float width) {
        float x = point.x - this.x;
        float y = point.y - this.y;

        PointF retPoint = new PointF();

        float norm = (float) Math.sqrt(x * x + y * y);

        if (Math.abs(norm) < 0.00012357884F)
            return retPoint;

        float scale = width / norm;
        retPoint.set(this.x + x * scale, this.y + y * scale);

        return retPoint;
    }
}
