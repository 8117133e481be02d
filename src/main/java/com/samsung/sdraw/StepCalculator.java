/*
 * Turns cubic Bezier segments into stroke points, choosing how many samples to take from the
 * segment length and the pressure.
 */
package com.samsung.sdraw;

class StepCalculator extends Interpolator {
    protected static final float[] pressureTable = new float[]{
            1.0f, 1.0f, 0.5f, 0.5f, 0.7f, 0.45f, 0.40f, 0.40f, 0.40f, 0.38f,
            0.38f, 0.37f, 0.35f, 0.35f, 0.35f, 0.35f, 0.35f, 0.34f, 0.34f, 0.34f,
            0.34f, 0.34f, 0.29f, 0.29f, 0.29f, 0.27f, 0.27f, 0.27f, 0.27f, 0.27f,
            0.27f, 0.27f, 0.26f, 0.26f, 0.25f, 0.25f, 0.25f, 0.24f, 0.24f, 0.24f,
            0.24f, 0.24f, 0.24f, 0.23f, 0.23f, 0.23f, 0.23f, 0.23f, 0.22f, 0.22f,
            0.21f, 0.21f, 0.21f, 0.21f, 0.21f, 0.20f, 0.20f, 0.20f, 0.20f, 0.19f,
            0.19f, 0.18f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f, 0.17f,
            0.17f, 0.17f, 0.17f, 0.16f, 0.16f, 0.16f, 0.16f, 0.16f, 0.16f, 0.15f,
            0.15f, 0.14f, 0.14f, 0.14f, 0.14f, 0.14f, 0.13f, 0.13f, 0.13f, 0.13f,
            0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f, 0.13f };

    public StepCalculator() {
    }

    @Override
    protected int computeSteps(float x0, float y0, float pressure0, float x1, float y1, float pressure1) {
        float xDelta = Math.abs(x1 - x0);
        float yDelta = Math.abs(y1 - y0);
        // Doubled pressure, floored and clamped to 1 up to the table length, picks the factor.
        // With pressure1 3.2 this gives 6 and factor 0.45; hand input at that level doubles it to
        // 0.9, and a 30 by 40 segment of length 50 then gets 45 steps. At least 4 steps are always
        // taken.
        int pressure = Math.min(Math.max(1, (int)Math.floor((double)(pressure1 * 2.0F))), pressureTable.length);
        float factor = pressureTable[pressure - 1];
        // Hand input at low pressure uses twice as many steps
        if (stroke.getInputMethod() == StrokeSprite.InputMethod.Hand && pressure <= 15) {
            factor *= 2.0F;
        }

        int count = (int)Math.max(4.0D, (double)factor * Math.sqrt((double)(xDelta * xDelta + yDelta * yDelta)));
        return count;
    }

    @Override
    protected void addCubicSegment(float x0, float y0, float pressure0, float flatness0, float x1, float y1, float pressure1, float flatness1, float x2, float y2, float pressure2, float flatness2, float x3, float y3, float pressure3, float flatness3) {
        // Steps are counted from the middle two control points only.
        int count = this.computeSteps(x1, y1, pressure1, x2, y2, pressure2);
        int add = 0;

        // Samples t from 1/count up to 1, so t = 0 is not sampled; each point's radius is the
        // interpolated pressure and its opacity the interpolated flatness.
        for (int N = 1; N <= count; ++N) {
            float t = (float)N / (float)count;
            float x = this.cubicBezier(t, x0, x1, x2, x3);
            float y = this.cubicBezier(t, y0, y1, y2, y3);
            float pressure = this.cubicBezier(t, pressure0, pressure1, pressure2, pressure3);
            float flatness = this.cubicBezier(t, flatness0, flatness1, flatness2, flatness3);
            // Samples near a recent point are dropped; add counts the drops, so N - add tracks the
            // number of points added in this segment.
            if (!this.isNearRecent(this.strokePoints, N - add, x, y)) {
                StrokePoint newPoint = new StrokePoint(x, y, pressure);
                newPoint.radius = pressure;
                newPoint.opacity = flatness;
                this.strokePoints.add(newPoint);
            } else {
                ++add;
            }
        }

    }
}
