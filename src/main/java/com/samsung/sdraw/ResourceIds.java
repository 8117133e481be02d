package com.samsung.sdraw;

/**
 * Names of the library's own images, found by ResourceDrawables.
 */
final class ResourceIds {
    static final String COLOR_PICKER_THUMB = "/color_picker_thumb.png";

    private ResourceIds() {
    }
}
