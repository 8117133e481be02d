package com.samsung.sdraw;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Moves, resizes and rotates a group: the same mapping is applied to the group's corners and to
 * every member's corners, so the members keep their places within the group.
 */
class GroupTransformBehavior implements Transformable {
    private final GroupSprite group;

    GroupTransformBehavior(GroupSprite group) {
        this.group = group;
    }

    @Override
    public void moveBy(PointF point) {
        for (GroupItem item : group.items) {
            item.sprite.moveBy(point);
        }
        for (PointF corner : group.corners) {
            corner.offset(point.x, point.y);
        }
        group.meshVertices = GeometryUtil.toFloatArray(group.corners);
    }

    @Override
    public void moveTo(float x, float y) {
        moveBy(new PointF(x - group.corners[0].x, y - group.corners[0].y));
    }

    @Override
    public void resizeTo(RectF rect) {
        resizeTo(GeometryUtil.toCorners(rect));
    }

    /**
     * Maps the old corners onto the new ones (top-left, top-right and bottom-left fix the mapping).
     */
    @Override
    public void resizeTo(PointF[] corners) {
        Matrix m = new Matrix();
        m.setPolyToPoly(GeometryUtil.toFloatArray(group.corners), 0, GeometryUtil.toFloatArray(corners), 0, 3);
        apply(m, 0);
    }

    @Override
    public void rotateBy(float angle) {
        apply(GeometryUtil.createRotationMatrix(group.corners, (int) angle), (int) angle);
    }

    @Override
    public void rotateTo(float angle) {
        rotateBy((int) angle - group.angle);
    }

    private void apply(Matrix m, int turn) {
        for (GroupItem item : group.items) {
            float[] pts = GeometryUtil.toFloatArray(item.sprite.getCorners());
            m.mapPoints(pts);
            item.sprite.resizeTo(GeometryUtil.toPointArray(pts));
            item.sprite.setAngle((item.sprite.angle + turn) % 360);
        }
        float[] pts = GeometryUtil.toFloatArray(group.corners);
        m.mapPoints(pts);
        group.corners = GeometryUtil.toPointArray(pts);
        group.meshVertices = pts;
        group.angle = (group.angle + turn) % 360;
    }
}
