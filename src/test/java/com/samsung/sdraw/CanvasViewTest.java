package com.samsung.sdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasViewTest {

    /** Runs the main looper until the condition holds (the engine works on its own threads). */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean inkAround(Bitmap bitmap, int x, int y) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                if (Color.alpha(bitmap.getPixel(x + dx, y + dy)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void penStrokeDrawnByTouchIsOnTheCanvasAndUndoable() throws Exception {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        RelativeLayout layout = new RelativeLayout(activity);
        final CanvasView canvas = new CanvasView(activity);
        layout.addView(canvas, new RelativeLayout.LayoutParams(300, 200));
        activity.setContentView(layout);
        final List<Boolean> undoable = new ArrayList<Boolean>();
        canvas.setOnHistoryChangeListener(new CanvasView.OnHistoryChangeListener() {
            public void onHistoryChanged(boolean undo, boolean redo) {
                undoable.add(undo);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, canvas.getWidth());

        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 30, 100, 0));
        for (int i = 1; i <= 24; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 15 * i, MotionEvent.ACTION_MOVE, 30 + 10 * i, 100, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 380, MotionEvent.ACTION_UP, 270, 100, 0));
        waitFor(() -> canvas.isUndoable());

        Bitmap drawn = canvas.getBitmap(true);
        assertTrue(inkAround(drawn, 150, 100));
        assertFalse(inkAround(drawn, 150, 30));
        assertTrue(undoable.contains(true));

        canvas.undo();
        waitFor(() -> !canvas.isUndoable());
        assertFalse(inkAround(canvas.getBitmap(true), 150, 100));
        assertTrue(canvas.isRedoable());
        controller.pause().stop().destroy();
    }
}
