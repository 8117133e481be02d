package com.samsung.samm.lib.engine.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloodFillDeviceCheckTest {
    private static final int W = 0xFFFFFFFF;
    private static final int K = 0xFF000000;
    /** Near white: 10 below white in each colour channel, a distance of about 17.3. */
    private static final int N = 0xFFF5F5F5;

    /** Three rows of four pixels; the white area on the right of row 0 ends at the row's edge. */
    private static final int[] IMAGE = {
            W, N, K, W,
            W, K, K, W,
            K, K, W, W };

    private static int[] supportedFill(int x, int y, int threshold) {
        ImageFillingEngineJNI.setCheckSupportingModel("SAMSUNG_SAMMFORMAT".toCharArray(), 18);
        int[] mask = new int[IMAGE.length];
        assertTrue(ImageFillingEngineJNI.applyFloodFillByDistance(IMAGE, mask, 3, 4, x, y, threshold, 0));
        return mask;
    }

    @Test
    public void theFillIsRefusedOnThisNonMakerDevice() {
        int[] mask = new int[IMAGE.length];

        assertFalse(FloodFillDeviceCheck.floodFillByDistance(IMAGE, mask, 3, 4, 0, 0, 20, 0));
        assertArrayEquals(new int[IMAGE.length], mask);
    }

    @Test
    public void theFillTakesTheConnectedPixelsWithinTheThresholdOfTheSeed() {
        assertArrayEquals(new int[] {
                1, 1, 0, 0,
                1, 0, 0, 0,
                0, 0, 0, 0 }, supportedFill(0, 0, 18));
        assertArrayEquals(new int[] {
                1, 0, 0, 0,
                1, 0, 0, 0,
                0, 0, 0, 0 }, supportedFill(0, 0, 17));
    }

    @Test
    public void theFillStaysInsideTheImageAndNeedsASeedInIt() {
        // From (3, 0), the right column and the bottom-right pair: nothing wraps to the next row.
        assertArrayEquals(new int[] {
                0, 0, 0, 1,
                0, 0, 0, 1,
                0, 0, 1, 1 }, supportedFill(3, 0, 0));

        int[] mask = new int[IMAGE.length];
        assertFalse(ImageFillingEngineJNI.applyFloodFillByDistance(IMAGE, mask, 3, 4, 4, 0, 0, 0));
        assertFalse(ImageFillingEngineJNI.applyFloodFillByDistance(IMAGE, mask, 3, 4, 0, 3, 0, 0));
        assertFalse(ImageFillingEngineJNI.applyFloodFillByDistance(IMAGE, mask, 3, 4, -1, 0, 0, 0));
        assertArrayEquals(new int[IMAGE.length], mask);
    }
}
