package com.samsung.sdraw;

import android.graphics.Point;
import android.graphics.RectF;
import android.text.Editable;
import android.text.Layout;

/**
 * The view that shows the text box the text mode types into.
 */
interface TextBoxHost {
    /** Opens an empty box at the view point. */
    void createTextBox(Point startPoint);

    /** Opens a box over the view rectangle holding the text. */
    void createTextBox(RectF textBoxRect, Editable text, Layout.Alignment align);

    /** Opens a box over the view rectangle holding the text, styled as the text info says. */
    void createTextBox(RectF textBoxRect, Editable text, TextInfo textInfo);

    boolean isShowTextBox();

    void showTextBox(boolean show);

    /** The view point of the top-left corner of the text. */
    Point getTextBoxPosition();

    int getTextBoxWidth();

    int getTextBoxHeight();

    Layout.Alignment getTextBoxAlignment();

    Editable getTextBoxText();
}
