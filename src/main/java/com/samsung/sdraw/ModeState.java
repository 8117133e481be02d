package com.samsung.sdraw;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;

/**
 * A drawing mode of the context: pen, eraser, select, text, fill, beautify pen or view only.
 */
interface ModeState {
    /** Called with true when the context switches to this mode and with false when it leaves. */
    void onActivate(AbstractModeContext context, boolean on);

    void onLayout(AbstractModeContext context, Rect rect);

    void onDraw(AbstractModeContext context, Canvas canvas);

    /** Returns whether the event was used. */
    boolean onTouchEvent(AbstractModeContext context, MotionEvent event);

    /** Finishes what the mode has open, such as a stroke being drawn. */
    void onFinishJob(AbstractModeContext context);

    /** Set while the view zooms or pans, when the mode may draw less. */
    void setAnimating(boolean animate);

    boolean isAnimating();
}
