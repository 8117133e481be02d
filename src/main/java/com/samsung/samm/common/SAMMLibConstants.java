package com.samsung.samm.common;

public class SAMMLibConstants {
    /**
     * Preference values. Custom preferences start at 2, so 0 and 1 stay reserved for normal and
     * favorite.
     */
    public static final int SAMM_CHECK_PREFERENCE_NORMAL = 0;
    public static final int SAMM_CHECK_PREFERENCE_FAVORITE = 1;
    public static final int SAMM_CHECK_PREFERENCE_CUSTOM_START = 2;

    /**
     * Both custom background indexes share the value 100, so a bare index alone cannot tell an
     * image slot from an audio slot.
     */
    public static final int SAMM_CUSTOM_BG_IMAGE_INDEX = 100;
    public static final int SAMM_CUSTOM_BG_AUDIO_INDEX = 100;

    /**
     * Operation levels rise in order from 0 for very small to 4 for very large.
     */
    @Deprecated
    public static final int OPERATION_LEVEL_VERYSMALL = 0;
    @Deprecated
    public static final int OPERATION_LEVEL_SMALL = 1;
    @Deprecated
    public static final int OPERATION_LEVEL_MEDIUM = 2;
    @Deprecated
    public static final int OPERATION_LEVEL_LARGE = 3;
    @Deprecated
    public static final int OPERATION_LEVEL_VERYLARGE = 4;

    @Deprecated
    public static final int IMAGE_OPERATION_NONE = 0;
    @Deprecated
    public static final int IMAGE_OPERATION_BLUR = 1;
    @Deprecated
    public static final int IMAGE_OPERATION_MOSAIC = 2;
    @Deprecated
    public static final int IMAGE_OPERATION_GRAY = 3;
    @Deprecated
    public static final int IMAGE_OPERATION_SEPIA = 4;
    @Deprecated
    public static final int IMAGE_OPERATION_BRIGHT = 5;
    @Deprecated
    public static final int IMAGE_OPERATION_DARK = 6;
    @Deprecated
    public static final int IMAGE_OPERATION_SKETCH = 7;

    /**
     * Animation states, with 0 meaning animation is off and 1 to 3 meaning it is on in a stopped,
     * paused or running state.
     */
    public static final int ANIMATION_STATE_OFF_ANIMATION = 0;
    public static final int ANIMATION_STATE_ON_STOP = 1;
    public static final int ANIMATION_STATE_ON_PAUSED = 2;
    public static final int ANIMATION_STATE_ON_RUNNING = 3;

    /**
     * Alignment values, where 2 is the side opposite to the normal one.
     */
    public static final int SAMM_ALIGN_NORMAL = 0;
    public static final int SAMM_ALIGN_CENTER = 1;
    public static final int SAMM_ALIGN_OPPOSITE = 2;
}
