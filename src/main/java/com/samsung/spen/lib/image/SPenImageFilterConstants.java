package com.samsung.spen.lib.image;

/*
 * Image Filter style constants
 */
public class SPenImageFilterConstants {
    /** Retro filter */
    public final static int FILTER_RETRO = 100;
    /** Sunshine filter */
    public final static int FILTER_SUNSHINE = 101;
    /** DownLight filter */
    public final static int FILTER_DOWNLIGHT = 102;
    /** BlueWash filter */
    public final static int FILTER_BLUEWASH = 103;
    /** Nostalgia filter */
    public final static int FILTER_NOSTALGIA = 104;
    /** YellowGlow filter */
    public final static int FILTER_YELLOWGLOW = 105;
    /** SoftGlow filter */
    public final static int FILTER_SOFTGLOW = 106;
    /** Vintage filter */
    public final static int FILTER_VINTAGE = 40;
    /** OldPhoto filter */
    public final static int FILTER_OLDPHOTO = 41;
    /** FadedColor filter */
    public final static int FILTER_FADEDCOLOR = 42;
    /** Vignette filter */
    public final static int FILTER_VIGNETTE = 43;
    /** Vivid filter */
    public final static int FILTER_VIVID = 44;
    /** Colorize filter */
    public final static int FILTER_COLORIZE = 45;
    /** Blur filter */
    public final static int FILTER_BLUR = 46;
    /** Original filter */
    public final static int FILTER_ORIGINAL = 10;
    /** Gray filter */
    public final static int FILTER_GRAY = 11;
    /** Sepia filter */
    public final static int FILTER_SEPIA = 12;
    /** Negative filter */
    public final static int FILTER_NEGATIVE = 13;
    /** @deprecated Use {@link #FILTER_NEGATIVE} instead */
    @Deprecated
    public final static int FILTER_NAGATIVE = FILTER_NEGATIVE;
    /** Bright filter */
    public final static int FILTER_BRIGHT = 14;
    /** Dark filter */
    public final static int FILTER_DARK = 15;
    /** Filter Level Verysmall */
    public final static int FILTER_LEVEL_VERYSMALL = 0;
    /** Filter Level Small */
    public final static int FILTER_LEVEL_SMALL = 1;
    /** Filter Level Medium */
    public final static int FILTER_LEVEL_MEDIUM = 2;
    /** Filter Level Large */
    public final static int FILTER_LEVEL_LARGE = 3;
    /** Filter Level Verylarge */
    public final static int FILTER_LEVEL_VERYLARGE = 4;
    /** the number of Filter style */
    public final static int FILTER_NUM = 33;
    /** Fusain filter */
    public final static int FILTER_FUSAIN = 71;
    /** PencilSketch filter */
    public final static int FILTER_PENCILSKETCH = 70;
    /** PenSketch filter */
    public final static int FILTER_PENSKETCH = 72;
    /** PastelSketch filter */
    public final static int FILTER_PASTELSKETCH = 73;
    /** ColorSketch filter */
    public final static int FILTER_COLORSKETCH = 74;
    /** PencilPastelSketch filter */
    public final static int FILTER_PENCILPASTELSKETCH = 75;
    /** PencilColorSketch filter */
    public final static int FILTER_PENCILCOLORSKETCH = 76;
    /** Mosaic filter */
    public final static int FILTER_MOSAIC = 130;
    /** PopArt filter */
    public final static int FILTER_POPART = 131;
    /** Magic-Pen filter */
    public final static int FILTER_MAGICPEN = 132;
    /** OilPaint filter */
    public final static int FILTER_OILPAINT = 133;
    /** Posterize filter */
    public final static int FILTER_POSTERIZE = 134;
    /** Cartoonize filter */
    public final static int FILTER_CARTOONIZE = 135;
    /** Classic filter */
    public final static int FILTER_CLASSIC = 136;
}
