package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Color;

/**
 * The pen settings of a canvas: the current pen type and, for each of the eight types, its colour
 * (RGB), alpha and width. Type 4 is the eraser, whose width is the eraser width; type 7 is the
 * beautify pen, which also has a style id, a line fill style index, a slant index and eight style
 * parameters. Pen types are StrokeSprite.Type ordinals; 7 has no stroke type of its own.
 */
public class PenSettingInfo {
    static final int PEN_TYPE_COUNT = 8;
    static final int PEN_TYPE_ERASER = 4;
    static final int PEN_TYPE_BEAUTIFY = 7;

    private int penType;
    private final int[] colors = new int[PEN_TYPE_COUNT];
    private final int[] alphas = new int[PEN_TYPE_COUNT];
    private final int[] widths = new int[PEN_TYPE_COUNT];
    private int beautifyId;
    private int lineFillStyleIndex;
    private int slantIndex;
    private final int[] styleParams = {6, 8, 0, 0, 10, 10, 0, 0};
    AbstractModeContext modeContext;

    public PenSettingInfo() {
        for (int type = 0; type < PEN_TYPE_COUNT; type++) {
            colors[type] = Color.BLACK & 0xFFFFFF;
            alphas[type] = 255;
            widths[type] = 10;
        }
        widths[PEN_TYPE_ERASER] = 20;
    }

    public PenSettingInfo(Context context) {
        this();
    }

    /** The stroke type a pen type draws with; the beautify pen and unknown types draw as Solid. */
    static StrokeSprite.Type toStrokeType(int penType) {
        StrokeSprite.Type[] types = StrokeSprite.Type.values();
        return penType >= 0 && penType < types.length ? types[penType] : StrokeSprite.Type.Solid;
    }

    void setModeContext(AbstractModeContext modeContext) {
        this.modeContext = modeContext;
    }

    void attach(AbstractModeContext modeContext) {
        setModeContext(modeContext);
    }

    public int getPenType() {
        return penType;
    }

    public void setPenType(int penType) {
        this.penType = penType;
    }

    public int getPenColor() {
        return colors[penType];
    }

    public int getPenColor(int type) {
        return colors[type];
    }

    public void setPenColor(int color) {
        colors[penType] = color;
    }

    public void setPenColor(int type, int color) {
        colors[type] = color;
    }

    public int getPenAlpha() {
        return alphas[penType];
    }

    public int getPenAlpha(int type) {
        return alphas[type];
    }

    public void setPenAlpha(int alpha) {
        alphas[penType] = alpha & 0xFF;
    }

    public void setPenAlpha(int type, int alpha) {
        alphas[type] = alpha & 0xFF;
    }

    /** The colour with the alpha in its top byte, e.g. alpha 0x80 and colour 0xFF0000 give 0x80FF0000. */
    public int getPenAlphaColor() {
        return getPenAlpha() << 24 | getPenColor() & 0xFFFFFF;
    }

    public int getPenWidth() {
        return widths[penType];
    }

    public int getPenWidth(int type) {
        return widths[type];
    }

    public void setPenWidth(int width) {
        widths[penType] = width;
    }

    public void setPenWidth(int type, int width) {
        widths[type] = width;
    }

    public int getEraserWidth() {
        return widths[PEN_TYPE_ERASER];
    }

    public void setEraserWidth(int width) {
        widths[PEN_TYPE_ERASER] = width;
    }

    public int getBeautifyId() {
        return beautifyId;
    }

    public void setBeautifyId(int id) {
        beautifyId = id;
    }

    /** Indexes into the beautify engine's line fill style and slant tables. */
    public void setBeautifyEffectParams(int lineFillStyleIndex, int slantIndex) {
        this.lineFillStyleIndex = lineFillStyleIndex;
        this.slantIndex = slantIndex;
    }

    public int getBeautifyLineFillStyleIndex() {
        return lineFillStyleIndex;
    }

    public int getBeautifySlantIndex() {
        return slantIndex;
    }

    /** Index 0 cursive, 1 sustenance, 2 dummy, 4 thickness, 5 modulation, 6 scratch, 7 slant to right. */
    public void setBeautifyStyleParams(int index, int value) {
        styleParams[index] = value;
    }

    public int[] getBeautifyStyleParams() {
        return styleParams.clone();
    }
}
