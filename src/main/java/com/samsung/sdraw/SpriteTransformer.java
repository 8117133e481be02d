package com.samsung.sdraw;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Applies moves, resizes and rotations to the sprite's four bound points and keeps meshVertices and
 * a text sprite's origin in step with them.
 */
class SpriteTransformer implements Transformable {
    protected AbstractSprite sprite;

    public SpriteTransformer(AbstractSprite sprite) {
        this.sprite = sprite;
    }

    @Override
    public void moveBy(PointF point) {
        // update bounds points
        for (int i = 0; i < 4; i++) {
            sprite.corners[i].offset(point.x, point.y);
        }

        // update floatpoints
        sprite.meshVertices = GeometryUtil.toFloatArray(sprite.corners);

        // if the sprite is a text item, also update its position
        if (sprite instanceof TextSprite) {
            ((TextSprite) sprite).origin.offset(point.x, point.y);
        }
    }

    @Override
    public void resizeTo(RectF rect) {
        PointF[] newBounds = {
                new PointF(rect.left, rect.top),
                new PointF(rect.right, rect.top),
                new PointF(rect.left, rect.bottom),
                new PointF(rect.right, rect.bottom)
        };

        // The corners go in the order top-left, top-right, bottom-left, bottom-right, the same
        // order the other methods use.
        sprite.corners = newBounds;
        sprite.meshVertices = GeometryUtil.toFloatArray(newBounds);

        // if the sprite is a text item, also update its position
        if (sprite instanceof TextSprite) {
            ((TextSprite) sprite).origin.x = rect.left;
            ((TextSprite) sprite).origin.y = rect.top;
        }
    }

    @Override
    public void resizeTo(PointF[] resize) {
        // The array is stored as given, so the caller must not change it afterwards.
        sprite.corners = resize;
        sprite.meshVertices = GeometryUtil.toFloatArray(resize);
        
        // if the sprite is a text item, also update its position
        if (sprite instanceof TextSprite) {
            ((TextSprite) sprite).origin.x = resize[0].x;
            ((TextSprite) sprite).origin.y = resize[0].y;
        }
    }
    
    @Override
    public void moveTo(float x, float y) {
        // The move is measured from the first corner, so that corner ends up at (x, y).
        float dx = x - sprite.corners[0].x;
        float dy = y - sprite.corners[0].y;

        for (int i = 0; i < 4; i++) {
            sprite.corners[i].offset(dx, dy);
        }

        sprite.meshVertices = GeometryUtil.toFloatArray(sprite.corners);

        // if the sprite is a text item, also update its position
        if (sprite instanceof TextSprite) {
            ((TextSprite) sprite).origin.offset(dx, dy);
        }
    }

    @Override
    public void rotateTo(float angle) {
        // The angle is truncated to whole degrees; 45.9 becomes 45.
        Matrix matrix = GeometryUtil.createRotationMatrix(sprite.corners, (int) angle);

        if (sprite.meshVertices == null) {
            sprite.meshVertices = GeometryUtil.toFloatArray(sprite.corners);
        }

        float[] rotatedBounds = sprite.meshVertices;
        // mapPoints rotates meshVertices in place, so the sprite's own array is changed.
        matrix.mapPoints(rotatedBounds);

        sprite.corners = GeometryUtil.toPointArray(rotatedBounds);
        sprite.angle = (int) angle;

        // if the sprite is a text item, also update its position
        if (sprite instanceof TextSprite) {
            ((TextSprite) sprite).origin.x = sprite.corners[0].x;
            ((TextSprite) sprite).origin.y = sprite.corners[0].y;
        }
    }

    @Override
    public void rotateBy(float angle) {
        // Java % keeps the sign, so negative totals stay negative; -30 plus -350 gives -20.
        sprite.angle = (sprite.angle + (int) angle) % 360;
        Matrix matrix = GeometryUtil.createRotationMatrix(sprite.corners, (int) angle);

        // Unlike rotateTo this does not build meshVertices when it is null.
        float[] rotatedBounds = sprite.meshVertices;
        matrix.mapPoints(rotatedBounds);

        sprite.corners = GeometryUtil.toPointArray(rotatedBounds);

        // if the sprite is a text item, also update its position
        if (sprite instanceof TextSprite) {
            ((TextSprite) sprite).origin.x = sprite.corners[0].x;
            ((TextSprite) sprite).origin.y = sprite.corners[0].y;
        }
    }

}
