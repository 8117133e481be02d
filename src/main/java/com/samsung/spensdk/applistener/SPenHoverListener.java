package com.samsung.spensdk.applistener;

import android.view.MotionEvent;
import android.view.View;

/**
 * onHover returns whether the event was handled; the button callbacks fire once when the side
 * button goes down or comes up while hovering.
 */
public interface SPenHoverListener {
    boolean onHover(View view, MotionEvent motionEvent);

    void onHoverButtonDown(View view, MotionEvent motionEvent);

    void onHoverButtonUp(View view, MotionEvent motionEvent);
}
