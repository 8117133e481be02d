/*
 * Callbacks for an int mode change and for color-picker or moving-mode toggles.
 */
package com.samsung.spensdk.applistener;

public interface SCanvasModeChangedListener {
    void onColorPickerModeEnabled(boolean isColorPickerModeEnabled);

    void onModeChanged(int mode);

    void onMovingModeEnabled(boolean isMovingModeEnabled);
}
