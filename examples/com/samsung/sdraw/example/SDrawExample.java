package com.samsung.sdraw.example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.samsung.sdraw.CanvasView;
import com.samsung.sdraw.PenSettingInfo;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Draws on the canvas of DrawingActivity, with Robolectric as the device and its native graphics
 * drawing the pixels: three strokes by touch (pen, brush, highlighter) and a text box typed in
 * text mode, then writes the canvas (white background included) as a PNG file.
 * Usage: SDrawExample <png file>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h640dp")
public class SDrawExample {

    static final String OUTPUT_PATH = "sdraw.example.outputPath";

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: SDrawExample <png file>");
            System.exit(2);
        }
        // The drawing runs inside Robolectric's sandbox; system properties reach it there.
        System.setProperty(OUTPUT_PATH, new File(args[0]).getAbsolutePath());
        Result result = new JUnitCore().run(SDrawExample.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The canvas's engine threads are not daemons.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void draw() throws Exception {
        CanvasView canvas = Robolectric.buildActivity(DrawingActivity.class).setup().get().canvas;
        idle();

        pen(canvas, 0, Color.BLUE, 255, 4);
        float[] wave = new float[50];
        for (int i = 0; i < 25; i++) {
            wave[2 * i] = 40 + i * 16;
            wave[2 * i + 1] = (float) (200 + 40 * Math.sin(i / 3.0));
        }
        touch(canvas, wave);
        pen(canvas, 1, Color.RED, 255, 8);
        touch(canvas, 60, 280, 140, 250, 220, 280, 300, 250, 380, 280, 440, 260);
        pen(canvas, 3, Color.YELLOW, 0x80, 12);
        touch(canvas, 40, 120, 200, 120, 440, 110);
        waitForObjects(canvas, 3);

        // Text mode: a tap opens the text box (an EditText the canvas puts beside itself), the
        // keyboard types into it, a second tap finishes it.
        canvas.changeModeTo(CanvasView.TEXT_MODE);
        touch(canvas, 40, 30);
        idle();
        ViewGroup layout = (ViewGroup) canvas.getParent();
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof EditText) {
                layout.getChildAt(i).onCreateInputConnection(new EditorInfo()).commitText("Hello, canvas", 1);
            }
        }
        touch(canvas, 400, 300);
        waitForObjects(canvas, 4);
        System.out.println("objects on the canvas: " + canvas.getObjectInfos().size()
                + " (strokes " + canvas.getStrokeInfos().size() + ", text boxes " + canvas.getTextInfos().size() + ")");

        String path = System.getProperty(OUTPUT_PATH);
        Bitmap drawing = canvas.getBitmap(false);
        try (OutputStream out = new FileOutputStream(path)) {
            drawing.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + drawing.getWidth() + " x " + drawing.getHeight() + " PNG to " + path);
    }

    static void pen(CanvasView canvas, int type, int color, int alpha, int width) {
        PenSettingInfo pen = new PenSettingInfo();
        pen.setPenType(type);
        pen.setPenColor(color);
        pen.setPenAlpha(alpha);
        pen.setPenWidth(width);
        canvas.setPenSettingInfo(pen);
    }

    /** A finger through the points (x, y, x, y, ...), 8 px a move; one point is a tap. */
    static void touch(CanvasView canvas, float... points) {
        long down = SystemClock.uptimeMillis();
        long time = down;
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
        for (int i = 2; i < points.length; i += 2) {
            float dx = points[i] - points[i - 2];
            float dy = points[i + 1] - points[i - 1];
            int steps = Math.max(1, (int) (Math.hypot(dx, dy) / 8));
            for (int s = 1; s <= steps; s++) {
                time += 15;
                canvas.dispatchTouchEvent(MotionEvent.obtain(down, time, MotionEvent.ACTION_MOVE,
                        points[i - 2] + dx * s / steps, points[i - 1] + dy * s / steps, 0));
            }
        }
        canvas.dispatchTouchEvent(MotionEvent.obtain(down, time + 15, MotionEvent.ACTION_UP,
                points[points.length - 2], points[points.length - 1], 0));
    }

    /** The engine works on its own threads: runs the main looper until the canvas holds n objects. */
    static void waitForObjects(CanvasView canvas, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (canvas.getObjectInfos().size() < n && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
