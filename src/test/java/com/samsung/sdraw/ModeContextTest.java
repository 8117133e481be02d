package com.samsung.sdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ModeContextTest {

    /** The view a context draws for; it follows the resource policy as a canvas view does. */
    static class HostView extends View implements ResourceListener {
        HostView(Context context) {
            super(context);
        }

        public void setResourceMonitor(SystemResourceMonitor monitor) {
        }

        public void setResourcePolicy(SystemResourceMonitor.MainResource resource) {
        }
    }

    private ModeContext context;

    @Before
    public void setUp() {
        context = newContext();
    }

    @After
    public void tearDown() {
        context.dispose();
    }

    /** A 200 x 200 canvas whose jobs run on the caller's thread. */
    static ModeContext newContext() {
        ModeContext context = new ModeContext(new HostView(RuntimeEnvironment.getApplication()));
        context.mThreadGroup.pauseThreads(true);
        context.changeCanvasSize(new Rect(0, 0, 200, 200));
        context.changeScreenSize(new Rect(0, 0, 200, 200));
        return context;
    }

    /** A touch from the first point through the others, as the view hands it on. */
    static void drag(ModeContext context, float... xy) {
        long t = 1000;
        touch(context, MotionEvent.ACTION_DOWN, t, xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) {
            t += 20;
            touch(context, MotionEvent.ACTION_MOVE, t, (xy[i - 2] + xy[i]) / 2, (xy[i - 1] + xy[i + 1]) / 2);
            touch(context, MotionEvent.ACTION_MOVE, t + 10, xy[i], xy[i + 1]);
        }
        touch(context, MotionEvent.ACTION_UP, t + 20, xy[xy.length - 2], xy[xy.length - 1]);
    }

    static void touch(ModeContext context, int action, long time, float x, float y) {
        MotionEvent event = MotionEvent.obtain(1000, time, action, x, y, 0);
        context.onTouchEvent(event);
        event.recycle();
    }

    static boolean inkAt(ModeContext context, int x, int y) {
        Bitmap layer = context.mStage.getLayerBitmap(AbstractStage.LAYER_DRAWING);
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                if (Color.alpha(layer.getPixel(x + dx, y + dy)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private int inkHeight(int x) {
        Bitmap layer = context.mStage.getLayerBitmap(AbstractStage.LAYER_DRAWING);
        int n = 0;
        for (int y = 80; y < 120; y++) {
            n += Color.alpha(layer.getPixel(x, y)) != 0 ? 1 : 0;
        }
        return n;
    }

    private List<AbstractSprite> shown() {
        List<AbstractSprite> list = new ArrayList<AbstractSprite>();
        for (AbstractSprite sprite : context.mStage.getSprites()) {
            if (sprite.isVisible() || sprite.isSelected()) {
                list.add(sprite);
            }
        }
        return list;
    }

    @Test
    public void undoAndRedoOfStrokes() {
        drag(context, 20, 50, 100, 50, 180, 50);
        drag(context, 20, 150, 100, 150, 180, 150);
        assertEquals(2, shown().size());
        assertTrue(inkAt(context, 100, 150));

        context.undo();
        assertEquals(1, shown().size());
        assertFalse(inkAt(context, 100, 150));
        assertTrue(inkAt(context, 100, 50));
        assertTrue(context.isRedoable());

        context.redo();
        assertEquals(2, shown().size());
        assertTrue(inkAt(context, 100, 150));
        assertFalse(context.isRedoable());
    }

    @Test
    public void undoAndRedoOfMoveResizeAndRotate() {
        drag(context, 40, 60, 100, 60, 160, 60);
        AbstractSprite stroke = shown().get(0);
        RectF drawn = new RectF(stroke.computeBounds());
        context.changeModeTo(3);

        drag(context, 100, 60, 100, 90);
        assertEquals(drawn.top + 30, stroke.computeBounds().top, 0.5f);
        RectF moved = new RectF(stroke.computeBounds());

        drag(context, moved.right, moved.bottom, moved.right + 20, moved.bottom + 30);
        RectF resized = new RectF(stroke.computeBounds());
        assertEquals(moved.width() + 20, resized.width(), 1f);

        float cx = resized.centerX();
        float cy = resized.centerY();
        drag(context, cx, resized.top - 40, cx + (cy - resized.top + 40), cy);
        assertEquals(90, stroke.angle);

        context.undo();
        assertEquals(0, stroke.angle);
        context.undo();
        assertEquals(moved.width(), stroke.computeBounds().width(), 0.5f);
        context.undo();
        assertEquals(drawn.top, stroke.computeBounds().top, 0.5f);
        context.changeModeTo(1);
        assertTrue(inkAt(context, 100, 60));
        assertFalse(inkAt(context, 100, 90));

        context.redo();
        context.redo();
        context.redo();
        assertEquals(90, stroke.angle);
        assertEquals(resized.height(), stroke.computeBounds().width(), 1f);
    }

    @Test
    public void groupAndUngroupKeepTheOrderAndUndo() {
        drag(context, 20, 20, 60, 20);
        drag(context, 20, 60, 60, 60);
        drag(context, 20, 100, 60, 100);
        List<AbstractSprite> abc = shown();
        AbstractStage stage = context.mStage;

        GroupSprite group = stage.groupSprites(Arrays.asList(abc.get(0), abc.get(2)), true);
        assertEquals(Arrays.asList(abc.get(1), group), stage.getSprites());

        stage.ungroupSprite(group, true, false);
        assertEquals(Arrays.asList(abc.get(1), abc.get(0), abc.get(2)), stage.getSprites());

        context.undo();
        assertEquals(Arrays.asList(abc.get(1), group), stage.getSprites());
        context.undo();
        assertEquals(abc, stage.getSprites());
        context.redo();
        assertEquals(Arrays.asList(abc.get(1), group), stage.getSprites());
    }

    @Test
    public void clearAllIsUndone() {
        drag(context, 20, 50, 180, 50);
        List<AbstractSprite> before = shown();

        context.mStage.prepareUndoableClear();
        context.clearAll();
        assertTrue(shown().isEmpty());
        assertFalse(inkAt(context, 100, 50));

        context.undo();
        assertEquals(before, shown());
        assertTrue(inkAt(context, 100, 50));
        context.redo();
        assertTrue(shown().isEmpty());
        assertFalse(inkAt(context, 100, 50));
    }

    @Test
    public void changingModeFinishesTheStrokeAndTheEraserErases() {
        touch(context, MotionEvent.ACTION_DOWN, 1000, 20, 100);
        for (int x = 40; x <= 180; x += 20) {
            touch(context, MotionEvent.ACTION_MOVE, 1000 + x, x, 100);
        }
        // while it is drawn, the stroke layer shows the whole stroke so far
        Bitmap strokeLayer = context.mStage.getLayerBitmap(AbstractStage.LAYER_STROKE);
        assertTrue(Color.alpha(strokeLayer.getPixel(40, 100)) != 0);
        assertTrue(Color.alpha(strokeLayer.getPixel(100, 100)) != 0);
        context.changeModeTo(2);
        assertEquals(2, context.getMode());
        assertEquals(1, context.getPreviousMode());
        assertEquals(1, shown().size());
        assertTrue(inkAt(context, 100, 100));

        drag(context, 100, 60, 100, 100, 100, 140);
        assertFalse(inkAt(context, 100, 100));
        assertTrue(inkAt(context, 40, 100));
        assertEquals(StrokeSprite.Type.Eraser, ((StrokeSprite) shown().get(1)).getType());
    }

    @Test
    public void aCachedStrokeIsHitOnEveryRowItCovers() throws InterruptedException {
        ModeContext threaded = new ModeContext(new HostView(RuntimeEnvironment.getApplication()));
        threaded.changeCanvasSize(new Rect(0, 0, 200, 200));
        threaded.changeScreenSize(new Rect(0, 0, 200, 200));
        drag(threaded, 20, 100, 100, 100, 180, 100);
        StrokeSprite stroke = (StrokeSprite) threaded.mStage.getSprites().get(0);
        // the cache builder's thread gives the stroke its region; a minute allows for a slow machine
        for (int i = 0; i < 6000 && stroke.getClipRegion() == null; i++) {
            Thread.sleep(10);
        }
        Bitmap layer = threaded.mStage.getLayerBitmap(0);
        int top = 100;
        int bottom = 100;
        while (Color.alpha(layer.getPixel(100, top - 1)) != 0) {
            top--;
        }
        while (Color.alpha(layer.getPixel(100, bottom + 1)) != 0) {
            bottom++;
        }
        assertTrue(stroke.getClipRegion() != null);
        assertTrue(stroke.isHitted(new PointF(100, top)));
        assertTrue(stroke.isHitted(new PointF(100, bottom)));
        assertFalse(stroke.isHitted(new PointF(100, bottom + 3)));

        // short of memory, the stroke is rendered in four bands, each on its own rows
        stroke.setClipRegion(null);
        threaded.mThreadGroup.cacheBuilder.setResourcePolicy(SystemResourceMonitor.MainResource.NotEnoughMemory);
        threaded.mThreadGroup.cacheBuilder.enqueueSprite(new SpriteSnapshot(stroke, null, false));
        for (int i = 0; i < 6000 && stroke.getClipRegion() == null; i++) {
            Thread.sleep(10);
        }
        assertTrue(stroke.isHitted(new PointF(100, top)));
        assertTrue(stroke.isHitted(new PointF(100, bottom)));
        assertFalse(stroke.isHitted(new PointF(100, bottom + 3)));
        threaded.dispose();
    }

    @Test
    public void aFailedCacheWriteLetsLaterSnapshotsGo() throws Exception {
        drag(context, 20, 100, 180, 100);
        StrokeSprite stroke = (StrokeSprite) context.mStage.getSprites().get(0);
        // a file where the cache directory should be: no cache file can be made
        File dir = new File(context.mSetting.getCacheDirectory());
        FileUtils.clearDirectory(dir.getPath(), true);
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile());
        SpriteCacheBuilder builder = context.mThreadGroup.cacheBuilder;
        // the context's own cache thread, stopped by newContext, must be gone before the builder
        // runs again, or it may take the snapshot meant for the worker below
        context.mThreadGroup.strokeCacheThread.join(60000);
        builder.setResourcePolicy(SystemResourceMonitor.MainResource.Memory);
        builder.start();
        Thread worker = new Thread(builder);
        worker.start();
        builder.enqueueSprite(new SpriteSnapshot(stroke, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), true));
        worker.join(60000);
        assertFalse(worker.isAlive());

        // the worker is gone, so a later snapshot is released, not queued for no one
        Bitmap later = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        builder.enqueueSprite(new SpriteSnapshot(stroke, later, true));
        assertTrue(later.isRecycled());
        dir.delete();
    }

    @Test
    public void doubleTapZoomKeepsTheTappedPointInPlace() {
        ZoomPanController zoom = new ZoomPanController(RuntimeEnvironment.getApplication(), new Rect(0, 0, 200, 200), new Rect());
        zoom.setContext(context);
        zoom.onLayout(true, 0, 0, 200, 200);
        zoom.zoomAtPoint(3, 150, 60);
        while (zoom.isPinching()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        float[] tapped = {150, 60};
        context.viewMatrix.mapPoints(tapped);
        assertEquals(3, zoom.getScale(), 0.01f);
        assertEquals(150, tapped[0], 0.5f);
        assertEquals(60, tapped[1], 0.5f);
    }

    @Test
    public void serializedSpritesComeBackInANewContext() {
        drag(context, 20, 50, 100, 70, 180, 50);
        Bitmap image = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        BitmapSprite sprite = context.mFactory.createShapeSprite(50, 120, 30, 20, ImageInfo.NORMAL_STYLE);
        sprite.setBitmap(image);
        sprite.rotateBy(90);
        context.mStage.addSprite(sprite, true);
        context.serializeContext(false);

        ModeContext restored = newContext();
        assertTrue(restored.deserializeContext(false));
        List<AbstractSprite> sprites = restored.mStage.getSprites();
        assertEquals(2, sprites.size());
        StrokeInfo stroke = (StrokeInfo) sprites.get(0).getObjectInfo(false);
        StrokeInfo original = (StrokeInfo) shown().get(0).getObjectInfo(false);
        assertEquals(original.points.length, stroke.points.length);
        assertEquals(original.points[2].y, stroke.points[2].y, 0.01f);
        assertEquals(original.rectf, stroke.rectf);
        assertEquals(90, sprites.get(1).angle);
        assertEquals(sprite.computeBounds(), sprites.get(1).computeBounds());
        assertTrue(inkAt(restored, 100, 65));
        assertEquals(Color.BLUE, restored.mStage.getLayerBitmap(0).getPixel(65, 130));
        restored.dispose();
    }

    @Test
    public void fillColourFillsAClosedShapeUpToItsEdge() {
        drag(context, 80, 50, 150, 50, 150, 150, 50, 150, 50, 50, 150, 50);
        context.mSetting.setFillingColor(Color.RED);
        context.changeModeTo(5);
        touch(context, MotionEvent.ACTION_UP, 2000, 100, 100);

        Bitmap layer = context.mStage.getLayerBitmap(0);
        assertEquals(Color.RED, layer.getPixel(100, 100));
        assertEquals(Color.RED, layer.getPixel(75, 125));
        assertEquals(0, layer.getPixel(20, 100));
        assertEquals(0, layer.getPixel(180, 180));
        // Going left from the middle, the fill runs right up to the stroke's ink.
        int x = 100;
        while (layer.getPixel(x, 100) == Color.RED) {
            x--;
        }
        assertTrue(x > 50 && Color.alpha(layer.getPixel(x, 100)) != 0);

        context.undo();
        assertEquals(0, context.mStage.getLayerBitmap(0).getPixel(100, 100));
    }

    @Test
    public void beautifyPenDrawsAShapedStroke() {
        context.mSetting.setStrokeWidth(16);
        context.changeModeTo(7);
        drag(context, 20, 100, 60, 100, 100, 100, 100, 140, 100, 180);

        BeautifySprite shape = (BeautifySprite) shown().get(0);
        assertTrue(shape.isDrawingFinished());
        assertTrue(inkAt(context, 60, 100));
        assertTrue(inkAt(context, 100, 160));
        assertFalse(inkAt(context, 40, 160));
        // Full width along the stroke, tapering towards its start.
        assertTrue(inkHeight(60) >= 10);
        assertTrue(inkHeight(22) <= 6);
    }
}
