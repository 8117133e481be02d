package com.samsung.samm.lib.engine.image;

import java.util.ArrayDeque;

/**
 * The image filling engine, in Java. It fills only after FloodFillDeviceCheck has handed it the
 * key of a supported model.
 */
public class ImageFillingEngineJNI {
    private static final String SUPPORTED_MODEL = "SAMSUNG_SAMMFORMAT";

    private static String model = null;

    public static void setCheckSupportingModel(char[] deviceModel, int length) {
        model = new String(deviceModel, 0, length);
    }

    /**
     * Marks with 1 in maskedData every pixel that is reached from (x, y) through its four
     * neighbours over pixels whose ARGB colour lies within threshold (Euclidean distance over the
     * four channels) of the seed pixel's colour. inputData and maskedData hold r rows of c pixels;
     * pixels already set in the mask are not crossed. fillType 0 is the only filling style (see
     * SettingFillingInfo), a solid fill. Returns false, leaving the mask as it was, when no
     * supported model was set or (x, y) lies outside the image.
     */
    public static boolean applyFloodFillByDistance(int[] inputData, int[] maskedData, int r, int c,
                                                   int x, int y, int threshold, int fillType) {
        if (!SUPPORTED_MODEL.equals(model) || x < 0 || y < 0 || x >= c || y >= r) {
            return false;
        }
        final int seed = inputData[y * c + x];
        final long limit = (long) threshold * threshold;
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        queue.add(y * c + x);
        maskedData[y * c + x] = 1;
        while (!queue.isEmpty()) {
            int cursor = queue.poll();
            int px = cursor % c;
            int py = cursor / c;
            int[] neighbours = { px > 0 ? cursor - 1 : -1, px < c - 1 ? cursor + 1 : -1,
                    py > 0 ? cursor - c : -1, py < r - 1 ? cursor + c : -1 };
            for (int next : neighbours) {
                if (next >= 0 && maskedData[next] == 0 && distance2(inputData[next], seed) <= limit) {
                    maskedData[next] = 1;
                    queue.add(next);
                }
            }
        }
        return true;
    }

    private static long distance2(int a, int b) {
        long sum = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int d = ((a >>> shift) & 0xFF) - ((b >>> shift) & 0xFF);
            sum += d * d;
        }
        return sum;
    }
}
