package com.samsung.sdraw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Base of the setting panel: what every canvas shares (whether objects other than strokes are
 * supported, the thickness rule of each pen type) and the lookup of the panel's resources by the
 * "R.type.name" keys that SCanvasConstants gives.
 */
public abstract class AbstractSettingView extends LinearLayout {
    private static boolean objectSupportPenOnly;

    AbstractSettingView(Context context) {
        super(context);
    }

    AbstractSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** While set, the canvas holds strokes only and the text panel is not offered. */
    static boolean isObjectSupportPenOnly() {
        return objectSupportPenOnly;
    }

    static void setObjectSupportPenOnly(boolean penOnly) {
        objectSupportPenOnly = penOnly;
    }

    /**
     * What drives the stroke width of a pen type: the brushes (1, 2) follow speed and pressure, the
     * pen (0) pressure; the highlighter, eraser, effect pens and beautify pen keep a constant width.
     */
    static StrokeSprite.ThicknessParameter toThicknessParameter(int penType) {
        switch (penType) {
            case 0:
                return StrokeSprite.ThicknessParameter.Pressure;
            case 1:
            case 2:
                return StrokeSprite.ThicknessParameter.SpeedAndPressure;
            default:
                return StrokeSprite.ThicknessParameter.Constant;
        }
    }

    /** The id of a resource key such as "R.string.textbox_hint", in the application's package. */
    int getResourceId(String key) {
        String[] parts = key.split("\\.");
        return getResources().getIdentifier(parts[2], parts[1], getContext().getPackageName());
    }

    String getLocaleString(String key) {
        return getResources().getString(getResourceId(key));
    }

    @SuppressWarnings("unchecked")
    <T extends View> T findView(String idName) {
        return (T) findViewById(getResourceId("R.id." + idName));
    }
}
