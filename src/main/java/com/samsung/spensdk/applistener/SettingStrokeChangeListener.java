/*
 * Callbacks for stroke setting changes, each carrying one int: width, color, alpha, style and
 * eraser width, plus a boolean clear-all flag.
 */
package com.samsung.spensdk.applistener;

public interface SettingStrokeChangeListener {
    /**
     * The six beautify-pen callbacks each report a single style parameter as an int.
     */
    void onBeautifyPenStyleParameterBeautifyStyleIDChanged(int styleId);

    void onBeautifyPenStyleParameterCursiveChanged(int cursive);

    void onBeautifyPenStyleParameterDummyChanged(int dummy);

    void onBeautifyPenStyleParameterFillStyleChanged(int fillStyle);

    void onBeautifyPenStyleParameterModulationChanged(int modulation);

    void onBeautifyPenStyleParameterSustenanceChanged(int sustenance);

    void onClearAll(boolean clearAll);

    void onEraserWidthChanged(int width);

    void onStrokeAlphaChanged(int alpha);

    void onStrokeColorChanged(int color);

    void onStrokeStyleChanged(int style);

    void onStrokeWidthChanged(int width);
}
