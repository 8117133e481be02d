package com.samsung.sdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorPickerTest {
    private final List<EventBusManager.PickerColorChangedEvent> events = new ArrayList<>();

    private int colorAt(ColorPicker picker, float x, float y) {
        long now = SystemClock.uptimeMillis();
        picker.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        return events.get(events.size() - 1).value;
    }

    private static void assertColor(int expected, int actual) {
        assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) <= 32
                && Math.abs(Color.green(expected) - Color.green(actual)) <= 32
                && Math.abs(Color.blue(expected) - Color.blue(actual)) <= 32);
    }

    @Test
    public void pickerPostsTheHueAndShadeUnderTheTouch() {
        AbstractModeContext modeContext = new AbstractModeContext() {
            void changeModeTo(int mode) {
            }
        };
        modeContext.mEventBusManager = new EventBusManager(null) {
            void post(Event event) {
                events.add((PickerColorChangedEvent) event);
            }
        };
        ColorPicker picker = new ColorPicker(RuntimeEnvironment.getApplication());
        picker.setPickerId(3);
        picker.setModeContext(modeContext);
        picker.layout(0, 0, 120, 60);

        // hue runs left to right (red, yellow, green, cyan, blue, magenta, red), white above, black below
        assertColor(Color.RED, colorAt(picker, 0, 30));
        assertColor(Color.GREEN, colorAt(picker, 40, 30));
        assertColor(Color.CYAN, colorAt(picker, 60, 30));
        assertColor(Color.BLUE, colorAt(picker, 80, 30));
        assertColor(Color.WHITE, colorAt(picker, 60, 0));
        assertColor(Color.BLACK, colorAt(picker, 60, 59));
        // outside the view it reads the nearest edge
        assertColor(Color.RED, colorAt(picker, -20, 30));
        EventBusManager.PickerColorChangedEvent last = events.get(events.size() - 1);
        assertEquals(3, last.pickerId);
        assertEquals(0xFE, Color.alpha(last.value));
    }
}
