/*
 * Holds the fill color and fill style settings; the color takes any value, while the style setter
 * accepts only 0 and rejects anything else.
 */
package com.samsung.spen.settings;

import android.graphics.Color;
import android.util.Log;

public class SettingFillingInfo {
    
    private int fillingColor = Color.BLACK;
    private int fillingStyle = 0;
    
    public boolean setFillingStyle(int value) {
        // Any non-zero value is logged and rejected with false, leaving the previous style
        // unchanged.
        if (value == 0) {
            fillingStyle = value;
        } else {
            Log.e("SAMMLibrary", "Undefined Filling style: " + value);
            return false;
        }
        return true;
    }

    public int getFillingStyle() {
        return fillingStyle;
    }
    
    public void setFillingColor(int value) {
        // Accepts any int with no check.
        fillingColor = value;
    }

    public int getFillingColor() {
        return fillingColor;
    }
}
