package com.samsung.sdraw;

/**
 * Images the library carries as bytes: a PNG of the dropper's swatch before it has taken a
 * colour (a plain grey square, 20 by 20).
 */
final class ImageData {
    static final byte[] dropperBackground = {
            -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
            0, 0, 0, 20, 0, 0, 0, 20, 8, 6, 0, 0, 0, -115, -119, 29,
            13, 0, 0, 0, 30, 73, 68, 65, 84, 120, -38, 99, 104, 104, 104, -8,
            79, 77, -52, 48, 106, -32, -88, -127, -93, 6, -114, 26, 56, 106, -32, 72,
            53, 16, 0, -76, 22, -26, -98, -20, 11, 92, 122, 0, 0, 0, 0, 73,
            69, 78, 68, -82, 66, 96, -126,
    };

    private ImageData() {
    }
}
