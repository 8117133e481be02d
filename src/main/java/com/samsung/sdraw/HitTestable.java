/*
 * Declares hit tests against a rectangle or point, and a containment test.
 */
package com.samsung.sdraw;

import android.graphics.RectF;

interface HitTestable {
    boolean isHitted(RectF rect, int canvasWidth);
    boolean isHitted(PointF pt);
    boolean isContained(RectF area);
}
