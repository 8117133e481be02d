package com.samsung.sdraw;

import android.graphics.RectF;

interface Transformable {
    void moveBy(PointF point);

    void moveTo(float x, float y);

    void resizeTo(RectF rect);

    void resizeTo(PointF[] corners);

    void rotateBy(float angle);

    void rotateTo(float angle);
}
