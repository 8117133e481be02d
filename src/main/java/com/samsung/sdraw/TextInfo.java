package com.samsung.sdraw;

import android.graphics.RectF;
import android.text.Layout;
import android.text.Spanned;

/**
 * A text box: its text, colour, size, style bits (1 bold, 2 italic, 4 underline), alignment, font
 * family and place.
 */
public class TextInfo extends ObjectInfo {
    public int color;
    public int size;
    public String text;
    public RectF rectf;
    public int textStyle;
    public Layout.Alignment alignment;
    public String textFont;
    public Spanned spannedText;

    public TextInfo(int color, int size, String text, RectF rectf, int textStyle, Layout.Alignment alignment, String textFont) {
        this.color = color;
        this.size = size;
        this.text = text;
        this.rectf = rectf;
        this.textStyle = textStyle;
        this.alignment = alignment;
        this.textFont = textFont;
    }

    public void setSpannedText(Spanned text) {
        this.spannedText = text;
        this.text = text == null ? null : text.toString();
    }
}
