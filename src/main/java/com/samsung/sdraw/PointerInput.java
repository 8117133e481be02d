package com.samsung.sdraw;

import android.view.MotionEvent;

/**
 * One touch input handed to the drawing modes: a motion event from the view, or one made from a
 * stored stroke point (its event is then owned here and freed by release).
 */
class PointerInput {
    private MotionEvent event;
    private boolean owned;
    private final int metaState;

    PointerInput(MotionEvent event) {
        this.event = event;
        this.metaState = event.getMetaState();
    }

    PointerInput(int action, float x, float y, long downTime, long eventTime, float pressure, int metaState) {
        this.metaState = metaState;
        set(action, x, y, downTime, eventTime, pressure);
    }

    /** Replaces the input by a new single pointer event. */
    void set(int action, float x, float y, long downTime, long eventTime, float pressure) {
        release();
        event = MotionEvent.obtain(downTime, eventTime, action, x, y, pressure, 1.0F, metaState, 1.0F, 1.0F, 0, 0);
        owned = true;
    }

    MotionEvent getEvent() {
        return event;
    }

    /** The whole action, pointer index bits included. */
    int getAction() {
        return event.getAction();
    }

    int getPointerId(int index) {
        return event.getPointerId(index);
    }

    int getPointerCount() {
        return event.getPointerCount();
    }

    float getX() {
        return event.getX();
    }

    float getY() {
        return event.getY();
    }

    float getPressure() {
        return event.getPressure();
    }

    long getEventTime() {
        return event.getEventTime();
    }

    void release() {
        if (owned && event != null) {
            event.recycle();
            event = null;
            owned = false;
        }
    }
}
