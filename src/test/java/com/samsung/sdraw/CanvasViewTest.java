package com.samsung.sdraw;

import static com.samsung.sdraw.CanvasHarness.idle;
import static com.samsung.sdraw.CanvasHarness.inkAround;
import static com.samsung.sdraw.CanvasHarness.screen;
import static com.samsung.sdraw.CanvasHarness.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasViewTest {

    /** A straight drag from (x0, y0) to (x1, y1) by the given tool, one move every 8 px. */
    static void drag(CanvasView canvas, int x0, int y0, int x1, int y1, int toolType) {
        MotionEvent.PointerProperties[] pointer = {new MotionEvent.PointerProperties()};
        pointer[0].toolType = toolType;
        long down = SystemClock.uptimeMillis();
        int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 8;
        for (int i = 0; i <= steps; i++) {
            MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords()};
            at[0].x = x0 + (x1 - x0) * i / steps;
            at[0].y = y0 + (y1 - y0) * i / steps;
            at[0].pressure = 1;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == steps ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 15 * i, action, 1, pointer, at, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    /** Inked pixels in the rectangle from (x0, y0) to (x1, y1), ends excluded. */
    static int inkCount(Bitmap bitmap, int x0, int y0, int x1, int y1) {
        int ink = 0;
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                if (Color.alpha(bitmap.getPixel(x, y)) != 0) {
                    ink++;
                }
            }
        }
        return ink;
    }

    /** A clear background that counts its jumps to the current state (a view's attach makes one). */
    static ColorDrawable jumpCounter(final int[] jumps, final int i) {
        return new ColorDrawable(0) {
            @Override
            public void jumpToCurrentState() {
                jumps[i]++;
            }
        };
    }

    // Job 1: every constructor gives a canvas that lays out, draws to the screen and follows a size change.
    @Test
    public void everyConstructorGivesACanvasThatDrawsToTheScreen() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        RelativeLayout layout = new RelativeLayout(activity);
        CanvasView[] canvases = {new CanvasView(activity), new CanvasView(activity, Robolectric.buildAttributeSet().build()),
                new CanvasView(activity, Robolectric.buildAttributeSet().build(), 0)};
        // A background colour set before the layout shows once the canvas has its size.
        canvases[2].setBackgroundColor(Color.YELLOW);
        // Before it has a size a canvas gives no bitmap and takes a zoom limit.
        assertNull(canvases[0].getBitmap(true));
        canvases[0].setMaxZoom(3);
        // Its first attach does for it what it does for any view.
        int[] jumps = new int[2];
        canvases[0].setBackground(jumpCounter(jumps, 0));
        View plain = new View(activity);
        plain.setBackground(jumpCounter(jumps, 1));
        layout.addView(plain);
        for (CanvasView canvas : canvases) {
            layout.addView(canvas, new RelativeLayout.LayoutParams(300, 200));
        }
        activity.setContentView(layout);
        idle();
        assertEquals(jumps[1], jumps[0]);
        for (final CanvasView canvas : canvases) {
            assertEquals(1.0f, canvas.getScale(), 0);
            drag(canvas, 30, 100, 270, 100, MotionEvent.TOOL_TYPE_FINGER);
            waitFor(() -> canvas.isUndoable());
            Bitmap shown = screen(canvas);
            assertEquals(Color.BLACK, shown.getPixel(150, 100));
            assertEquals(canvas == canvases[2] ? Color.YELLOW : 0, shown.getPixel(150, 40));
        }

        // A taller view keeps the 300 x 200 canvas and zooms it to cover the view: 1.5, centred.
        CanvasView canvas = canvases[0];
        canvas.setLayoutParams(new RelativeLayout.LayoutParams(200, 300));
        idle();
        assertEquals(1.5f, canvas.getScale(), 0.001);
        assertEquals(300, canvas.getBitmap(true).getWidth());
        Bitmap shown = screen(canvas);
        assertTrue(inkAround(shown, 100, 150));
        assertFalse(inkAround(shown, 100, 60));
        controller.pause().stop().destroy();
    }

    // Job 2: each pen type draws with the pen's colour, width and alpha.
    @Test
    public void everyPenTypeDrawsWithThePensColourWidthAndAlpha() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 400);
        final CanvasView canvas = h.canvas;
        int[] types = {0, 1, 2, 3, 5, 6, 7};
        for (int i = 0; i < types.length; i++) {
            PenSettingInfo pen = new PenSettingInfo();
            pen.setPenType(types[i]);
            pen.setPenColor(Color.RED);
            pen.setPenWidth(6);
            canvas.setPenSettingInfo(pen);
            final int objects = i + 1;
            h.stroke(30, 270, 30 + i * 45);
            waitFor(() -> canvas.getObjectInfos().size() == objects);
            Bitmap drawn = canvas.getBitmap(true);
            assertTrue("pen type " + types[i], inkAround(drawn, 150, 30 + i * 45));
            assertEquals(0, Color.green(drawn.getPixel(150, 30 + i * 45)) | Color.blue(drawn.getPixel(150, 30 + i * 45)));
        }
        // The solid pen's line is whole from end to end: its end and joint discs fill with it.
        Bitmap drawn = canvas.getBitmap(true);
        assertEquals(236, inkCount(drawn, 32, 30, 268, 31));
        // The beautify pen (7) draws a shape of its own; the others report their pen.
        LinkedList<StrokeInfo> strokes = canvas.getStrokeInfos();
        assertEquals(6, strokes.size());
        for (int i = 0; i < strokes.size(); i++) {
            assertEquals(types[i], strokes.get(i).type);
            assertEquals(Color.RED & 0xFFFFFF, strokes.get(i).color);
            assertEquals(255, strokes.get(i).alpha);
            assertEquals(6, strokes.get(i).width, 0);
        }
        h.close();

        // Alpha and width: a half-transparent wide solid pen, then an opaque thin one.
        h = new CanvasHarness(300, 200);
        PenSettingInfo pen = new PenSettingInfo();
        pen.setPenColor(Color.BLUE);
        pen.setPenWidth(20);
        pen.setPenAlpha(0x80);
        h.canvas.setPenSettingInfo(pen);
        h.stroke(30, 270, 50);
        pen.setPenWidth(4);
        pen.setPenAlpha(0xFF);
        h.canvas.setPenSettingInfo(pen);
        h.stroke(30, 270, 150);
        final CanvasView second = h.canvas;
        waitFor(() -> second.getObjectInfos().size() == 2);
        drawn = second.getBitmap(true);
        assertEquals(0x800000FF, drawn.getPixel(150, 50));
        assertEquals(0xFF0000FF, drawn.getPixel(150, 150));
        int wide = inkCount(drawn, 150, 0, 151, 100);
        int thin = inkCount(drawn, 150, 100, 151, 200);
        assertTrue(wide + " over " + thin, wide > 3 * thin);
        h.close();
    }

    // Job 2: a stroke the application refuses is dropped, and the canvas goes on drawing.
    @Test
    public void strokeRefusedByTheApplicationIsDropped() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 200);
        final CanvasView canvas = h.canvas;
        CanvasHarness.ObjectListener listener = new CanvasHarness.ObjectListener();
        listener.strokesToRefuse = 1;
        canvas.setOnObjectListener(listener);
        h.stroke(30, 270, 50);
        h.stroke(30, 270, 150);
        waitFor(() -> canvas.isUndoable());
        assertEquals(1, canvas.getObjectInfos().size());
        assertFalse(inkAround(screen(canvas), 150, 50));
        assertTrue(inkAround(screen(canvas), 150, 150));
        h.close();
    }

    // Job 2: stroke points replayed in scene coordinates land there, whatever the zoom.
    @Test
    public void replayedStrokePointsLandAtTheirScenePoints() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 200);
        final CanvasView canvas = h.canvas;
        canvas.setMaxZoom(4);
        canvas.zoomTo(2);
        assertEquals(2, canvas.getScale(), 0);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 20; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            canvas.drawStrokePoint(action, 50 + i * 10, 40, 1, 1, t, t + i * 15);
        }
        for (int i = 0; i <= 20; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 20 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            canvas.addTouchEvent(action, 50 + i * 10, 160, 1, 0, t, t + i * 15);
        }
        waitFor(() -> canvas.getStrokeInfos().size() == 2);
        Bitmap drawn = canvas.getBitmap(true);
        assertTrue(inkAround(drawn, 150, 40));
        assertTrue(inkAround(drawn, 150, 160));
        assertFalse(inkAround(drawn, 150, 100));
        h.close();
    }

    // Job 3: the eraser rubs out as wide as its width; clearAll can be undone, clear can not.
    @Test
    public void eraserRubsOutAsWideAsItsWidthAndClearsEmptyTheCanvas() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 200);
        final CanvasView canvas = h.canvas;
        h.stroke(20, 280, 100);
        waitFor(() -> canvas.isUndoable());
        canvas.getPenSettingInfo().setEraserWidth(10);
        canvas.setEraserMode();
        assertEquals(2, canvas.getMode());
        drag(canvas, 100, 40, 100, 170, MotionEvent.TOOL_TYPE_FINGER);
        PenSettingInfo eraser = new PenSettingInfo();
        eraser.setPenType(4);
        eraser.setEraserWidth(40);
        canvas.setPenSettingInfo(eraser);
        drag(canvas, 200, 40, 200, 170, MotionEvent.TOOL_TYPE_FINGER);
        waitFor(() -> canvas.getObjectInfos().size() == 3);
        Bitmap erased = canvas.getBitmap(true);
        int narrow = 100 - inkCount(erased, 50, 100, 150, 101);
        int wide = 100 - inkCount(erased, 150, 100, 250, 101);
        assertTrue(narrow + " then " + wide, narrow > 0 && wide > 3 * narrow);
        assertTrue(inkAround(erased, 30, 100));

        canvas.clearAll(true);
        waitFor(() -> !inkAround(canvas.getBitmap(true), 30, 100));
        assertEquals(0, canvas.getObjectInfos().size());
        canvas.undo();
        waitFor(() -> !canvas.getModeContext().mThreadGroup.workerThread.isBusy());
        assertTrue(inkAround(canvas.getBitmap(true), 30, 100));
        assertEquals(3, canvas.getObjectInfos().size());

        canvas.clear();
        assertFalse(inkAround(canvas.getBitmap(true), 30, 100));
        assertFalse(canvas.isUndoable());
        h.close();
    }

    // Jobs 3 and 12: on a 4.x release the stylus's eraser end erases for its own gesture, then the pen is back.
    @Test
    public void stylusEraserEndErasesForItsGestureOnly() throws Exception {
        ShadowBuild.setVersionRelease("4.4.2");
        CanvasHarness h = new CanvasHarness(300, 200);
        final CanvasView canvas = h.canvas;
        PenSettingInfo pen = new PenSettingInfo();
        pen.setPenWidth(8);
        canvas.setPenSettingInfo(pen);
        drag(canvas, 20, 100, 280, 100, MotionEvent.TOOL_TYPE_STYLUS);
        drag(canvas, 150, 40, 150, 170, MotionEvent.TOOL_TYPE_ERASER);
        waitFor(() -> canvas.getObjectInfos().size() == 2);
        assertEquals(1, canvas.getMode());
        assertEquals(8, canvas.modeContext.mSetting.getStrokeWidth(), 0);
        Bitmap erased = canvas.getBitmap(true);
        assertFalse(inkAround(erased, 150, 100));
        assertTrue(inkAround(erased, 60, 100));
        h.close();
    }

    // Job 4: undo and redo step through the strokes, and the history listener hears each step.
    @Test
    public void penStrokesAreUndoneAndRedoneAndTheHistoryListenerHearsIt() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 200);
        final CanvasView canvas = h.canvas;
        final List<String> heard = new ArrayList<String>();
        canvas.setOnHistoryChangeListener(new CanvasView.OnHistoryChangeListener() {
            public void onHistoryChanged(boolean undo, boolean redo) {
                heard.add(undo + "/" + redo);
            }
        });
        h.stroke(30, 270, 50);
        h.stroke(30, 270, 150);
        waitFor(() -> heard.size() == 2);
        assertEquals("[true/false, true/false]", heard.toString());

        canvas.undo();
        waitFor(() -> heard.get(heard.size() - 1).equals("true/true"));
        Bitmap drawn = canvas.getBitmap(true);
        assertTrue(inkAround(drawn, 150, 50));
        assertFalse(inkAround(drawn, 150, 150));
        assertEquals("true/true", heard.get(heard.size() - 1));

        canvas.redo();
        waitFor(() -> heard.get(heard.size() - 1).equals("true/false"));
        assertTrue(inkAround(canvas.getBitmap(true), 150, 150));
        assertEquals("true/false", heard.get(heard.size() - 1));

        // one undo at a time: while a second request waits, the worker turns touch input off and
        // back on only after its history event, so a stroke right after that event could be lost
        canvas.undo();
        waitFor(() -> !canvas.getModeContext().mThreadGroup.workerThread.isBusy());
        canvas.undo();
        waitFor(() -> heard.get(heard.size() - 1).equals("false/true"));
        assertFalse(inkAround(canvas.getBitmap(true), 150, 50));
        assertEquals("false/true", heard.get(heard.size() - 1));
        assertFalse(canvas.undo());

        // A new stroke drops what could be redone.
        h.stroke(30, 270, 100);
        waitFor(() -> heard.get(heard.size() - 1).equals("true/false"));
        assertFalse(canvas.isRedoable());
        assertTrue(inkAround(canvas.getBitmap(true), 150, 100));
        h.close();
    }

    // Job 7: getData gives a PNG of the whole canvas, setData draws it into another canvas.
    @Test
    public void savedDataLoadsIntoAnotherCanvas() throws Exception {
        CanvasHarness h = new CanvasHarness(300, 200);
        final CanvasView canvas = h.canvas;
        canvas.setBackgroundColor(Color.WHITE);
        h.stroke(30, 270, 100);
        waitFor(() -> canvas.isUndoable());
        byte[] png = canvas.getData();
        Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(300, saved.getWidth());
        assertEquals(Color.WHITE, saved.getPixel(10, 10));
        assertEquals(Color.BLACK, saved.getPixel(150, 100));
        assertEquals(0, Color.alpha(canvas.getBitmap(true).getPixel(10, 10)));

        CanvasHarness other = new CanvasHarness(300, 200);
        other.canvas.setData(png);
        other.canvas.setData(new byte[] {1, 2, 3});
        Bitmap loaded = other.canvas.getBitmap(true);
        assertEquals(Color.WHITE, loaded.getPixel(10, 10));
        assertEquals(Color.BLACK, loaded.getPixel(150, 100));
        assertEquals(Color.BLACK, screen(other.canvas).getPixel(150, 100));
        assertFalse(other.canvas.isUndoable());
        other.close();
        h.close();
    }

    // Job 7: a detached canvas saves its drawing and background and gets them back on attach, unless auto-save is off.
    @Test
    public void reattachedCanvasRestoresItsDrawingWhenAutoSaveIsOn() throws Exception {
        ShadowStatFs.registerStats("/mnt/sdcard", 100000, 50000, 50000);
        CanvasHarness h = new CanvasHarness(300, 200);
        final CanvasView canvas = h.canvas;
        final List<Boolean> undoable = new ArrayList<Boolean>();
        canvas.setOnHistoryChangeListener(new CanvasView.OnHistoryChangeListener() {
            public void onHistoryChanged(boolean undo, boolean redo) {
                undoable.add(undo);
            }
        });
        canvas.setBackgroundColor(0xFFFFF5DC);
        h.stroke(30, 270, 100);
        waitFor(() -> canvas.isUndoable());
        ViewGroup parent = (ViewGroup) canvas.getParent();
        parent.removeView(canvas);
        parent.addView(canvas, new RelativeLayout.LayoutParams(300, 200));
        idle();
        assertEquals(1, canvas.getStrokeInfos().size());
        assertTrue(inkAround(canvas.getBitmap(true), 150, 100));
        assertEquals(0xFFFFF5DC, screen(canvas).getPixel(10, 10));
        assertEquals(Boolean.FALSE, undoable.get(undoable.size() - 1));
        h.stroke(30, 270, 50);
        waitFor(() -> canvas.isUndoable());
        assertEquals(Boolean.TRUE, undoable.get(undoable.size() - 1));
        assertTrue(inkAround(screen(canvas), 150, 50));

        canvas.setSerializeEnable(false);
        parent.removeView(canvas);
        parent.addView(canvas, new RelativeLayout.LayoutParams(300, 200));
        idle();
        assertEquals(0, canvas.getStrokeInfos().size());
        assertFalse(inkAround(canvas.getBitmap(true), 150, 100));
        h.close();
    }
}
