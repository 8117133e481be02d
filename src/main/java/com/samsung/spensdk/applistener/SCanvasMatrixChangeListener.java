/*
 * Callbacks for canvas matrix changes, including those made by scrollbar, and their end.
 */
package com.samsung.spensdk.applistener;

import android.graphics.Matrix;

public interface SCanvasMatrixChangeListener {
    void onMatrixChangeFinished();

    void onMatrixChanged(Matrix matrix);

    void onMatrixChangedByScrollbar(Matrix matrix);
}
