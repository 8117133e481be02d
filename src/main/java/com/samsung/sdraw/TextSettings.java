package com.samsung.sdraw;

import android.text.Layout;

/**
 * Text settings as PenSettingsStore keeps them: the alignment as its enum name.
 */
class TextSettings extends TextSettingInfo {
    String getFont() {
        return getTextFont();
    }

    String getAlignment() {
        return getTextAlignment().toString();
    }

    /** A name that is no alignment gives ALIGN_NORMAL. */
    void setAlignment(String alignment) {
        setTextAlignment(Layout.Alignment.ALIGN_NORMAL);
        for (Layout.Alignment value : Layout.Alignment.values()) {
            if (value.toString().equals(alignment)) {
                setTextAlignment(value);
            }
        }
    }

    int getColor() {
        return getTextColor();
    }

    int getType() {
        return getTextType();
    }

    int getSize() {
        return getTextSize();
    }
}
