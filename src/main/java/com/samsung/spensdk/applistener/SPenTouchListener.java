/*
 * Touch callbacks split by source: finger, pen tip, pen eraser, and pen button down or up. The
 * three touch handlers return a boolean; the button handlers return nothing.
 */
package com.samsung.spensdk.applistener;

import android.view.MotionEvent;
import android.view.View;

public interface SPenTouchListener {
    void onTouchButtonDown(View view, MotionEvent motionEvent);

    void onTouchButtonUp(View view, MotionEvent motionEvent);

    boolean onTouchFinger(View view, MotionEvent motionEvent);

    boolean onTouchPen(View view, MotionEvent motionEvent);

    boolean onTouchPenEraser(View view, MotionEvent motionEvent);
}
