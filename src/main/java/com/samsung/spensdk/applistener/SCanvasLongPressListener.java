/*
 * Callbacks for a long press, given with or without its coordinates.
 */
package com.samsung.spensdk.applistener;

public interface SCanvasLongPressListener {
    void onLongPressed();

    void onLongPressed(float x, float y);
}
