package com.samsung.spen.lib.input;

import android.view.MotionEvent;

/**
 * The kind of input behind a MotionEvent: finger, pen or eraser end of the pen, from the tool type
 * of the acting pointer, and whether the pen's side button is held, from the button state.
 */
public class SPenEvent {
    private final int toolType;
    private final int buttonState;

    SPenEvent(int toolType, int buttonState) {
        this.toolType = toolType;
        this.buttonState = buttonState;
    }

    public boolean isFinger() {
        return toolType == MotionEvent.TOOL_TYPE_FINGER;
    }

    public boolean isPen() {
        return toolType == MotionEvent.TOOL_TYPE_STYLUS;
    }

    public boolean isEraserPen() {
        return toolType == MotionEvent.TOOL_TYPE_ERASER;
    }

    /**
     * The side button is reported as the secondary button, as the hover path reads it, or as the
     * stylus primary button.
     */
    public boolean isSideButtonPressed() {
        return (buttonState & (MotionEvent.BUTTON_SECONDARY | MotionEvent.BUTTON_STYLUS_PRIMARY)) != 0;
    }
}
