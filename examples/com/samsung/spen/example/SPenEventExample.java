package com.samsung.spen.example;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import com.samsung.spen.lib.input.SPenEventLibrary;
import com.samsung.spensdk.applistener.SPenDetachmentListener;
import com.samsung.spensdk.applistener.SPenHoverListener;
import com.samsung.spensdk.applistener.SPenTouchListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;

/**
 * Attaches SPenEventLibrary to a View under Robolectric, feeds it finger, pen, eraser,
 * side-button, hover and pen-slot events, and prints what each listener receives. Hover runs as
 * on a 4.4.2 release; the library accepts hover from 4.0 (ICS) on.
 * Run: mvn -q -o test -Dtest=SPenEventExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SPenEventExample {
    @Test
    public void run() {
        ShadowBuild.setVersionRelease("4.4.2");
        Context context = RuntimeEnvironment.getApplication();
        View view = new View(context);
        SPenEventLibrary library = new SPenEventLibrary();

        library.setSPenTouchListener(view, new SPenTouchListener() {
            public void onTouchButtonDown(View v, MotionEvent e) { print("touch", "onTouchButtonDown", e); }
            public void onTouchButtonUp(View v, MotionEvent e) { print("touch", "onTouchButtonUp", e); }
            public boolean onTouchFinger(View v, MotionEvent e) { print("touch", "onTouchFinger", e); return true; }
            public boolean onTouchPen(View v, MotionEvent e) { print("touch", "onTouchPen", e); return true; }
            public boolean onTouchPenEraser(View v, MotionEvent e) { print("touch", "onTouchPenEraser", e); return true; }
        });
        boolean hover = library.setSPenHoverListener(context, view, new SPenHoverListener() {
            public boolean onHover(View v, MotionEvent e) { print("hover", "onHover", e); return true; }
            public void onHoverButtonDown(View v, MotionEvent e) { print("hover", "onHoverButtonDown", e); }
            public void onHoverButtonUp(View v, MotionEvent e) { print("hover", "onHoverButtonUp", e); }
        }, SPenEventLibrary.HOVERING_SPENICON_MOVE);
        System.out.println("hover listener installed: " + hover);
        library.registerSPenDetachmentListener(context, new SPenDetachmentListener() {
            public void onSPenDetached(boolean detached) { System.out.println("detachment: onSPenDetached(" + detached + ")"); }
        });

        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 0));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_STYLUS, 0));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.BUTTON_SECONDARY));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.BUTTON_SECONDARY));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_UP, MotionEvent.TOOL_TYPE_STYLUS, 0));
        view.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_ERASER, 0));

        view.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_ENTER, MotionEvent.TOOL_TYPE_STYLUS, 0));
        view.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.TOOL_TYPE_STYLUS, MotionEvent.BUTTON_SECONDARY));
        view.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_MOVE, MotionEvent.TOOL_TYPE_STYLUS, 0));
        view.dispatchGenericMotionEvent(event(MotionEvent.ACTION_HOVER_EXIT, MotionEvent.TOOL_TYPE_STYLUS, 0));

        context.sendBroadcast(new Intent("com.samsung.pen.INSERT").putExtra("penInsert", false));
        context.sendBroadcast(new Intent("com.samsung.pen.INSERT").putExtra("penInsert", true));
        ShadowLooper.idleMainLooper();
        library.unregisterSPenDetachmentListener(context);
    }

    private static void print(String listener, String callback, MotionEvent e) {
        System.out.println(listener + ": " + callback + " " + MotionEvent.actionToString(e.getAction())
                + " buttonState=" + e.getButtonState());
    }

    private static MotionEvent event(int action, int toolType, int buttonState) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = toolType;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = 10;
        coords.y = 20;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] { properties },
                new MotionEvent.PointerCoords[] { coords }, 0, buttonState, 1, 1, 0, 0,
                InputDevice.SOURCE_STYLUS, 0);
    }
}
