package com.samsung.sdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Vector;

@RunWith(RobolectricTestRunner.class)
public class StrokeRulesTest {

    private static StrokeSprite stroke(StrokeSprite.Type type, StrokeSprite.ThicknessParameter thickness,
            StrokeSprite.InputMethod input, float width) {
        StrokeSprite sprite = new StrokeSprite();
        sprite.initialize();
        sprite.setStrokeInfo(type, thickness, input, width, Color.BLACK);
        return sprite;
    }

    /** Draws a straight stroke to the right and returns the width of its last point. */
    private static float widthAfter(StrokeSprite sprite, float step, float pressure) {
        for (int i = 0; i < 30; i++) {
            sprite.addPoint(10 + i * step, 50, pressure, i * 10L, true);
        }
        return sprite.getLastWidth();
    }

    @Test
    public void widthFollowsPressureAndSpeedAndStaysForConstant() {
        float hard = widthAfter(stroke(StrokeSprite.Type.Solid, StrokeSprite.ThicknessParameter.Pressure,
                StrokeSprite.InputMethod.Tablet, 20), 5, 250);
        float soft = widthAfter(stroke(StrokeSprite.Type.Solid, StrokeSprite.ThicknessParameter.Pressure,
                StrokeSprite.InputMethod.Tablet, 20), 5, 20);
        assertTrue(hard + " > " + soft, hard > soft + 5);

        float slow = widthAfter(stroke(StrokeSprite.Type.Solid, StrokeSprite.ThicknessParameter.Speed,
                StrokeSprite.InputMethod.Tablet, 20), 2, 128);
        float fast = widthAfter(stroke(StrokeSprite.Type.Solid, StrokeSprite.ThicknessParameter.Speed,
                StrokeSprite.InputMethod.Tablet, 20), 60, 128);
        assertEquals(20, slow, 0.01f);
        assertTrue(fast + " < " + slow, fast < 12);

        StrokeSprite constant = stroke(StrokeSprite.Type.Solid, StrokeSprite.ThicknessParameter.Constant,
                StrokeSprite.InputMethod.Tablet, 20);
        widthAfter(constant, 30, 40);
        for (int i = 1; i < constant.getPathPoints().size(); i++) {
            assertEquals(20, constant.getPathPoints().get(i).pressure, 0.01f);
        }
    }

    @Test
    public void widthNeverFallsBelowTheFloor() {
        // a light touch asks for a tenth of 5 px; the floor is 1 px (or a tenth of the pen)
        float w = widthAfter(stroke(StrokeSprite.Type.Solid, StrokeSprite.ThicknessParameter.Pressure,
                StrokeSprite.InputMethod.Tablet, 5), 5, 1);
        assertEquals(1, w, 0.01f);
        float fastest = widthAfter(stroke(StrokeSprite.Type.Solid, StrokeSprite.ThicknessParameter.Speed,
                StrokeSprite.InputMethod.Tablet, 30), 200, 128);
        assertEquals(6, fastest, 0.01f);
    }

    /**
     * Three inputs 100 px apart give the first spline segment (its window takes the first input
     * twice); each further input one more.
     */
    private static int pointsAfterInputs(StrokeSprite sprite, int inputs) {
        for (int i = 0; i < inputs; i++) {
            sprite.addPoint(i * 100, 50, 128, i, true);
        }
        return sprite.getStrokePoints().size();
    }

    @Test
    public void interpolationStepsDependOnPenAndInput() {
        StrokeSprite hand = stroke(StrokeSprite.Type.Solid, StrokeSprite.ThicknessParameter.Constant,
                StrokeSprite.InputMethod.Hand, 8);
        assertEquals(0, pointsAfterInputs(hand, 2));
        // 10 * ln(100) = 46 steps for a finger stroke, 4 for the stylus, 32 / 16 for the highlighter
        hand.addPoint(200, 50, 128, 2, true);
        assertEquals(46, hand.getStrokePoints().size());
        // the stroke starts by the first input, where the pen touched, not by the second
        assertTrue(hand.getStrokePoints().firstElement().x < 20);
        assertEquals(8, pointsAfterInputs(stroke(StrokeSprite.Type.Solid, StrokeSprite.ThicknessParameter.Constant,
                StrokeSprite.InputMethod.Tablet, 8), 4));
        assertEquals(32, pointsAfterInputs(stroke(StrokeSprite.Type.Hightlighter, StrokeSprite.ThicknessParameter.Constant,
                StrokeSprite.InputMethod.Hand, 8), 3));
        assertEquals(16, pointsAfterInputs(stroke(StrokeSprite.Type.Hightlighter, StrokeSprite.ThicknessParameter.Constant,
                StrokeSprite.InputMethod.Tablet, 8), 3));
        // dot pens: width 8 -> pressure table entry 16 (0.35f) -> 0.35f * 100 px truncates to 34 dots
        StrokeSprite brush = stroke(StrokeSprite.Type.Brush, StrokeSprite.ThicknessParameter.Constant,
                StrokeSprite.InputMethod.Tablet, 8);
        assertEquals(34, pointsAfterInputs(brush, 3));
        assertEquals(8, brush.getStrokePoints().lastElement().radius, 0.01f);
    }

    @Test
    public void nearRecentChecksDownToTheFirstPoint() {
        Interpolator interpolator = new Interpolator();
        Vector<StrokePoint> points = new Vector<StrokePoint>();
        points.add(new StrokePoint(0, 0, 1));
        assertTrue(interpolator.isNearRecent(points, 5, 0.5f, 0));
        points.add(new StrokePoint(10, 0, 1));
        assertTrue(interpolator.isNearRecent(points, 5, 0.5f, 0));
        assertFalse(interpolator.isNearRecent(points, 1, 0.5f, 0));
        assertFalse(interpolator.isNearRecent(points, 5, 5, 0));
    }
}
