package com.samsung.sdraw;

import android.graphics.RectF;

/**
 * A fill: its colour, the seed point, the filled area and the file that caches the filled pixels.
 */
public class FillColorInfo extends ObjectInfo {
    public int color;
    public int x;
    public int y;
    public RectF fillingBound;
    public String cachePath;
    public float angle;

    public FillColorInfo(int color, int x, int y, RectF fillingBound, String cachePath) {
        this.color = color;
        this.x = x;
        this.y = y;
        this.fillingBound = fillingBound;
        this.cachePath = cachePath;
    }
}
