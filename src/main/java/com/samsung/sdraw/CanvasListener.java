package com.samsung.sdraw;

/**
 * Calls the canvas takes from the engine.
 */
interface CanvasListener {
    /** Applies a text setting that waited while a text box was open. */
    void restoreTextSettingInfo();
}
