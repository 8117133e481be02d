package com.samsung.sdraw;

import android.graphics.PointF;

/**
 * A stroke of the beautify pen (pen type 7) with its beautify style.
 */
public class BeautifyInfo extends StrokeInfo {
    public int styleId;
    public int[] styleValues;
    public int lineFillStyle;
    public int slant;

    public BeautifyInfo(int color, int alpha, float width, float[] pressure, PointF[] points, int meta_state, long event_time,
            int styleId, int[] styleValues, int lineFillStyle, int slant) {
        super(PenSettingInfo.PEN_TYPE_BEAUTIFY, color, alpha, width, pressure, points, meta_state, event_time);
        this.styleId = styleId;
        this.styleValues = styleValues;
        this.lineFillStyle = lineFillStyle;
        this.slant = slant;
    }
}
