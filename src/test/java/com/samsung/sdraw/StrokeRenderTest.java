package com.samsung.sdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StrokeRenderTest {

    private static StrokeSprite drawnStroke(StrokeSprite.Type type, int renderingOption) {
        StrokeSprite sprite = new StrokeSprite();
        sprite.initialize();
        sprite.setStrokeInfo(type, StrokeSprite.ThicknessParameter.Constant, StrokeSprite.InputMethod.Hand, 8, Color.RED);
        sprite.setBehavior(new RotatedBoundsHitTester(sprite), new SpriteTransformer(sprite), new SelectBehavior());
        sprite.setRenderingOption(renderingOption);
        for (int x = 20; x <= 180; x += 10) {
            if (sprite.addPoint(x, 50, 255, x, true)) {
                sprite.updatePath(true);
            }
        }
        sprite.finishPath();
        return sprite;
    }

    private static int inkAt(Bitmap b, int x, int y) {
        int n = 0;
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                if (Color.alpha(b.getPixel(x + dx, y + dy)) != 0) {
                    n++;
                }
            }
        }
        return n;
    }

    private static void assertDrawnAlongPoints(StrokeSprite sprite) {
        Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        sprite.draw(new Canvas(b), new RectF(0, 0, 200, 100));
        for (int x = 20; x <= 180; x += 20) {
            assertTrue("ink at " + x, inkAt(b, x, 50) > 0);
        }
        assertEquals(0, inkAt(b, 100, 85));
        assertEquals(0, inkAt(b, 100, 15));
    }

    @Test
    public void outlineRendererDrawsAlongThePoints() {
        StrokeSprite sprite = drawnStroke(StrokeSprite.Type.Solid, 0);
        assertTrue(sprite.getRenderer() instanceof StrokeRenderer2);
        assertDrawnAlongPoints(sprite);
    }

    @Test
    public void movedAndTurnedStrokeDrawsAtItsNewPlace() {
        StrokeSprite sprite = drawnStroke(StrokeSprite.Type.Solid, 0);
        sprite.moveBy(new PointF(0, 30));
        Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        sprite.draw(new Canvas(b), new RectF(0, 0, 200, 200));
        assertTrue(inkAt(b, 100, 80) > 0);
        assertEquals(0, inkAt(b, 100, 50));

        sprite.rotateBy(90f);
        b.eraseColor(0);
        sprite.draw(new Canvas(b), new RectF(0, 0, 200, 200));
        assertTrue(inkAt(b, 100, 40) > 0);
        assertTrue(inkAt(b, 100, 120) > 0);
        assertEquals(0, inkAt(b, 40, 80));
    }

    @Test
    public void segmentRendererDrawsAlongThePoints() throws Exception {
        StrokeSprite sprite = drawnStroke(StrokeSprite.Type.Brush, 0);
        assertTrue(sprite.getRenderer() instanceof SegmentRenderer);
        // The speckles are random: the regions of a radius (shared) come from generators seeded
        // by the clock, and each point takes one of them at random. Fixed seeds, this radius's
        // regions built anew from them, and the points' choices made beforehand, each region in
        // turn, as a redraw replays them.
        SegmentRenderer renderer = (SegmentRenderer) sprite.getRenderer();
        renderer.noise = new XorShiftRandom(1);
        renderer.random = new Random(1);
        Field regionCache = SegmentRenderer.class.getDeclaredField("regionCache");
        regionCache.setAccessible(true);
        ((Map<?, ?>) regionCache.get(null)).clear();
        Field variantIndices = SegmentRenderer.class.getDeclaredField("variantIndices");
        variantIndices.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Integer> choices = (List<Integer>) variantIndices.get(renderer);
        for (int i = 0; i < sprite.getStrokePoints().size(); i++) {
            choices.add(i % 5);
        }
        assertDrawnAlongPoints(sprite);
    }

    @Test
    public void rangeRendererDrawsAlongThePoints() {
        StrokeSprite sprite = drawnStroke(StrokeSprite.Type.Zenbrush, 0);
        assertTrue(sprite.getRenderer() instanceof StrokeRangeRenderer);
        assertDrawnAlongPoints(sprite);
    }

    @Test
    public void stampRendererDrawsAlongThePoints() {
        StrokeSprite sprite = drawnStroke(StrokeSprite.Type.Brush, StrokeSprite.RENDERING_STAMP);
        assertTrue(sprite.getRenderer() instanceof StrokeRenderer);
        assertDrawnAlongPoints(sprite);
    }
}
