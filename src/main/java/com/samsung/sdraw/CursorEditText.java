package com.samsung.sdraw;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.EditText;

/**
 * The text box's editor: an EditText whose cursor colour can be set.
 */
class CursorEditText extends EditText {
    CursorEditText(Context context) {
        super(context);
    }

    /** A cursor two pixels wide in the colour. */
    void setCursorColor(int color) {
        GradientDrawable cursor = new GradientDrawable();
        cursor.setColor(color);
        cursor.setSize(2, 0);
        setTextCursorDrawable(cursor);
    }
}
