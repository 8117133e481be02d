package com.samsung.sdraw;

import android.text.style.TypefaceSpan;

/**
 * Marks the font family of a run of text in a text box.
 */
class FontFamilySpan extends TypefaceSpan {
    public FontFamilySpan(String family) {
        super(family);
    }
}
