/*
 * Callbacks for text setting changes; the font arrives as a name string, alignment, color, size
 * and style as ints.
 */
package com.samsung.spensdk.applistener;

public interface SettingTextChangeListener {
    void onTextAlignmentChanged(int alignment);

    void onTextColorChanged(int color);

    void onTextFontChanged(String fontName);

    void onTextSizeChanged(int size);

    void onTextStyleChanged(int style);
}
