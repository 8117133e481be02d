package com.samsung.samm.lib.engine.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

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

    @Test
    public void theFillIsRefusedOnThisNonMakerDevice() {
        int[] mask = new int[IMAGE.length];

        assertFalse(FloodFillDeviceCheck.floodFillByDistance(IMAGE, mask, 3, 4, 0, 0, 20, 0));
        assertArrayEquals(new int[IMAGE.length], mask);
    }
}
