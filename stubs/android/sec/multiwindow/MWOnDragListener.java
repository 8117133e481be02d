/*
 * Stand-in for the device maker's multi window framework (android.sec.multiwindow), which no
 * registry serves: told of what is dropped onto the window from another window.
 */
package android.sec.multiwindow;

import android.view.DragEvent;

public interface MWOnDragListener {
    void onDrop(DragEvent event);
}
