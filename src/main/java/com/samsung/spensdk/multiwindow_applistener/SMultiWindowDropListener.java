package com.samsung.spensdk.multiwindow_applistener;

import android.view.DragEvent;

/**
 * Receives what is dropped onto the window from another window.
 */
public interface SMultiWindowDropListener {
    void onDrop(DragEvent event);
}
