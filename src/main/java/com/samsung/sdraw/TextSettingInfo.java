package com.samsung.sdraw;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;

/**
 * The text settings of a canvas: style bits (1 bold, 2 italic, 4 underline), colour, size, font
 * family name and alignment.
 */
public class TextSettingInfo {
    private int textType;
    private int textColor = Color.BLACK;
    private int textSize = 10;
    private String textFont = "sans-serif";
    private Layout.Alignment textAlignment = Layout.Alignment.ALIGN_NORMAL;
    AbstractModeContext modeContext;

    public TextSettingInfo() {
    }

    public TextSettingInfo(Context context) {
    }

    void setModeContext(AbstractModeContext modeContext) {
        this.modeContext = modeContext;
    }

    void attach(AbstractModeContext modeContext) {
        setModeContext(modeContext);
    }

    public int getTextType() {
        return textType;
    }

    public void setTextType(int textType) {
        this.textType = textType;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public String getTextFont() {
        return textFont;
    }

    public void setTextFont(String textFont) {
        this.textFont = textFont;
    }

    public Layout.Alignment getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(Layout.Alignment textAlignment) {
        this.textAlignment = textAlignment;
    }
}
