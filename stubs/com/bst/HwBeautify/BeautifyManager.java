/*
 * Stand-in for the device maker's calligraphy engine (com.bst.HwBeautify), which no registry
 * serves. It turns the input points of a beautify pen stroke into the outline of a shaped stroke:
 * the points are smoothed (cursive), the width follows the pen (a flat nib held at the slant angle
 * for even style ids, a round brush following the pressure for odd ones) by the modulation, and
 * both ends taper over a length that the sustenance stretches.
 */
package com.bst.HwBeautify;

import android.graphics.Path;

public class BeautifyManager {
    /** Indices of the style parameters the shape reads. */
    public static final int CURSIVE = 0;
    public static final int SUSTENANCE = 1;
    public static final int THICKNESS = 4;
    public static final int MODULATION = 5;
    public static final int SLANT_TO_RIGHT = 7;

    /**
     * Builds the closed outline of a stroke through count points (x, y pairs in points, pressures
     * from 0 to 1) drawn with the given style id, eight style parameters and slant.
     */
    public Path createShape(float[] points, float[] pressures, int count, int styleId, int[] params, int slant) {
        Path path = new Path();
        float thickness = Math.max(1, params[THICKNESS]);
        if (count == 0) {
            return path;
        }
        float[] xy = smooth(points, count, Math.max(0, params[CURSIVE]) / 3);
        if (count == 1) {
            path.addCircle(xy[0], xy[1], thickness / 2, Path.Direction.CW);
            return path;
        }
        double nib = Math.toRadians(params[SLANT_TO_RIGHT] != 0 ? -slant : slant);
        float modulation = Math.min(1, Math.max(0, params[MODULATION]) / 20f);
        float taper = thickness * 6 / (1 + Math.max(0, params[SUSTENANCE]) * 0.25f);
        float[] run = new float[count];
        for (int i = 1; i < count; i++) {
            run[i] = run[i - 1] + (float) Math.hypot(xy[2 * i] - xy[2 * i - 2], xy[2 * i + 1] - xy[2 * i - 1]);
        }
        float[] left = new float[2 * count];
        float[] right = new float[2 * count];
        for (int i = 0; i < count; i++) {
            int a = Math.max(0, i - 1);
            int b = Math.min(count - 1, i + 1);
            double tx = xy[2 * b] - xy[2 * a];
            double ty = xy[2 * b + 1] - xy[2 * a + 1];
            double len = Math.max(1e-6, Math.hypot(tx, ty));
            double direction = Math.atan2(ty, tx);
            float shape = styleId % 2 == 0 ? (float) Math.abs(Math.sin(direction - nib)) : pressures[i];
            float width = thickness * (1 - modulation + modulation * shape);
            float end = Math.min(run[i], run[count - 1] - run[i]);
            width *= Math.min(1, 0.2f + 0.8f * end / taper);
            width = Math.max(width, thickness * 0.15f) / 2;
            float nx = (float) (-ty / len) * width;
            float ny = (float) (tx / len) * width;
            left[2 * i] = xy[2 * i] + nx;
            left[2 * i + 1] = xy[2 * i + 1] + ny;
            right[2 * i] = xy[2 * i] - nx;
            right[2 * i + 1] = xy[2 * i + 1] - ny;
        }
        path.moveTo(left[0], left[1]);
        for (int i = 1; i < count; i++) {
            path.lineTo(left[2 * i], left[2 * i + 1]);
        }
        for (int i = count - 1; i >= 0; i--) {
            path.lineTo(right[2 * i], right[2 * i + 1]);
        }
        path.close();
        return path;
    }

    /** Each point becomes the mean of the points within radius of it; the ends stay put. */
    private static float[] smooth(float[] points, int count, int radius) {
        float[] out = new float[2 * count];
        for (int i = 0; i < count; i++) {
            int r = Math.min(radius, Math.min(i, count - 1 - i));
            float sx = 0;
            float sy = 0;
            for (int j = i - r; j <= i + r; j++) {
                sx += points[2 * j];
                sy += points[2 * j + 1];
            }
            out[2 * i] = sx / (2 * r + 1);
            out[2 * i + 1] = sy / (2 * r + 1);
        }
        return out;
    }
}
