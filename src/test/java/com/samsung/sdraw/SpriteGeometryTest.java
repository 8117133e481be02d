package com.samsung.sdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpriteGeometryTest {

    private static BitmapSprite image(float x, float y, int w, int h) {
        BitmapSprite sprite = new BitmapSprite();
        sprite.setGeometry(x, y, w, h, 2);
        sprite.setBehavior(new RotatedBoundsHitTester(sprite), new SpriteTransformer(sprite), new SelectBehavior());
        sprite.setVisible(true);
        return sprite;
    }

    private static void assertRect(RectF expected, RectF actual) {
        assertEquals(expected.left, actual.left, 0.01f);
        assertEquals(expected.top, actual.top, 0.01f);
        assertEquals(expected.right, actual.right, 0.01f);
        assertEquals(expected.bottom, actual.bottom, 0.01f);
    }

    @Test
    public void moveResizeAndRotateKeepTheShape() {
        BitmapSprite sprite = image(10, 10, 100, 50);
        sprite.moveBy(new PointF(5, 5));
        assertRect(new RectF(15, 15, 115, 65), sprite.getBounds());

        sprite.resizeTo(new RectF(0, 0, 200, 100));
        assertRect(new RectF(0, 0, 200, 100), sprite.getBounds());

        sprite.rotateBy(90f);
        assertEquals(90, sprite.angle);
        assertRect(new RectF(50, -50, 150, 150), sprite.getBounds());
        assertEquals(200, sprite.getWidth(), 0.01f);
        assertEquals(100, sprite.getHeight(), 0.01f);
        assertRect(new RectF(0, 0, 200, 100), sprite.computeCenteredRect());

        sprite.moveTo(0, 0);
        assertEquals(0, sprite.getCorner(0).x, 0.01f);
        assertEquals(0, sprite.getCorner(0).y, 0.01f);
    }

    @Test
    public void rotatedBoundsAreHitOnlyInsideTheTurnedShape() {
        BitmapSprite sprite = image(0, 0, 100, 20);
        assertTrue(sprite.isHitted(new PointF(95, 15)));
        sprite.rotateBy(45f);
        RectF box = sprite.getBounds();
        assertTrue(sprite.isHitted(new PointF(50, 10)));
        assertFalse(sprite.isHitted(new PointF(box.left + 3, box.top + 3)));
        assertFalse(sprite.isHitted(new PointF(95, 15)));
        sprite.setVisible(false);
        assertFalse(sprite.isHitted(new PointF(50, 10)));
    }

    @Test
    public void strokeWithARegionIsHitOnlyInTheRegion() {
        StrokeSprite stroke = new StrokeSprite();
        stroke.initialize();
        stroke.setStrokeInfo(StrokeSprite.Type.Solid, StrokeSprite.ThicknessParameter.Constant,
                StrokeSprite.InputMethod.Hand, 8, Color.BLACK);
        stroke.setBehavior(new ResizeBehavior(stroke, null), new SpriteTransformer(stroke), new SelectBehavior());
        stroke.setVisible(true);
        for (int x = 20; x <= 180; x += 20) {
            stroke.addPoint(x, 50, 255, x, true);
        }
        stroke.finishPath();
        RectF b = stroke.getBounds();
        stroke.setClipRegion(new Region(new Rect(0, 0, 10, 10)));
        assertTrue(stroke.isHitted(new PointF(b.left + 5, b.top + 5)));
        assertFalse(stroke.isHitted(new PointF(b.left + 50, b.top + 5)));
        assertFalse(stroke.isHitted(new PointF(b.left - 5, b.top + 5)));
    }

    @Test
    public void groupKeepsItsMembersInOrderAndMovesThem() {
        BitmapSprite a = image(0, 0, 10, 10);
        BitmapSprite b = image(50, 0, 10, 10);
        BitmapSprite c = image(0, 50, 10, 10);
        a.mObjectID = 1;
        b.mObjectID = 2;
        c.mObjectID = 3;
        GroupSprite group = new GroupSprite(Arrays.<AbstractSprite>asList(b, a, c));
        group.setBehavior(new GroupMoveBehavior(group), new GroupTransformBehavior(group), new GroupedSpriteSelecting(group));
        group.setVisible(true);
        assertRect(new RectF(0, 0, 60, 60), group.computeBounds());

        group.moveBy(new PointF(100, 0));
        assertRect(new RectF(100, 0, 160, 60), group.getBounds());
        assertRect(new RectF(150, 0, 160, 10), b.getBounds());
        assertTrue(group.isHitted(new PointF(105, 55)));
        assertFalse(group.isHitted(new PointF(130, 30)));

        group.rotateBy(180f);
        assertRect(new RectF(100, 50, 110, 60), b.getBounds());
        assertRect(new RectF(100, 0, 160, 60), group.getBounds());

        group.select();
        assertTrue(a.isSelected() && b.isSelected() && c.isSelected());

        GroupInfo info = (GroupInfo) group.getObjectInfo(false);
        assertEquals(3, info.size());
        assertEquals(2, info.get(0).getID());
        assertEquals(1, info.get(1).getID());
        assertEquals(3, info.get(2).getID());
        assertSame(b, group.getChild(0));
        assertSame(c, group.getChild(2));
    }
}
