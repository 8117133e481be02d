package com.samsung.sdraw;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** A CanvasView in an Activity, as an app holds it, and the touch and pixel helpers its tests share. */
class CanvasHarness {
    final ActivityController<Activity> controller;
    final Activity activity;
    final CanvasView canvas;

    CanvasHarness(int width, int height) {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        RelativeLayout layout = new RelativeLayout(activity);
        canvas = new CanvasView(activity);
        layout.addView(canvas, new RelativeLayout.LayoutParams(width, height));
        activity.setContentView(layout);
        idle();
    }

    /** Runs the main looper until the condition holds (the engine works on its own threads). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean inkAround(Bitmap bitmap, int x, int y) {
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                if (Color.alpha(bitmap.getPixel(x + dx, y + dy)) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /** What the view shows: the canvas drawn as the screen draws it. */
    static Bitmap screen(CanvasView canvas) {
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** A horizontal finger stroke from (x0, y) to (x1, y), one move every 10 px. */
    void stroke(int x0, int x1, int y) {
        long down = SystemClock.uptimeMillis();
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x0, y, 0));
        int steps = Math.abs(x1 - x0) / 10;
        for (int i = 1; i < steps; i++) {
            canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 15 * i, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / steps, y, 0));
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, down + 15 * steps, MotionEvent.ACTION_UP, x1, y, 0));
    }

    void close() {
        controller.pause().stop().destroy();
    }

    /** An application's object listener: it refuses the next strokesToRefuse strokes and keeps the deleted ids. */
    static class ObjectListener implements CanvasView.OnObjectListener {
        volatile int strokesToRefuse;
        final List<Integer> deleted = new CopyOnWriteArrayList<Integer>();

        public void onObjectInserted(ObjectInfo object, boolean undoable, boolean redoable) {
        }

        public void onObjectInserted(ObjectInfo object, boolean undoable, boolean redoable, boolean bySystem) {
        }

        public void onObjectDeleted(ObjectInfo object, boolean undoable, boolean redoable, boolean bySystem) {
        }

        public void onObjectChanged(ObjectInfo object, boolean undoable, boolean redoable) {
        }

        public void onObjectDeleted(ObjectInfo target, boolean undoable, boolean redoable, boolean undo, boolean cut) {
            deleted.add(target.getID());
        }

        public boolean onStrokeInserting(StrokeInfo object) {
            return strokesToRefuse-- <= 0;
        }

        public void onObjectSelected(ObjectInfo object, boolean bySystem) {
        }

        public void onObjectClearAll(boolean bySystem) {
        }
    }
}
