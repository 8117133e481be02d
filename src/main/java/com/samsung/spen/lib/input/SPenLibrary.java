package com.samsung.spen.lib.input;

import android.view.MotionEvent;

public class SPenLibrary {
    /**
     * Reads the tool type of the pointer that the event's action is about, and the event's button
     * state.
     */
    public static SPenEvent getEvent(MotionEvent event) {
        return new SPenEvent(event.getToolType(event.getActionIndex()), event.getButtonState());
    }
}
