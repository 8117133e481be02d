/*
 * Callbacks that let the app supply the hover pointer Drawable for each canvas mode. Each method
 * receives a Drawable and returns one. The filling, stroke and text variants also receive the
 * current setting info for that mode.
 */
package com.samsung.spensdk.applistener;

import android.graphics.drawable.Drawable;

import com.samsung.spen.settings.SettingFillingInfo;
import com.samsung.spen.settings.SettingStrokeInfo;
import com.samsung.spen.settings.SettingTextInfo;

public interface CustomHoverPointerSettingListener {
    Drawable onHoverPointerDefault(Drawable drawable);

    Drawable onHoverPointerForFilling(SettingFillingInfo settingFillingInfo, Drawable drawable);

    Drawable onHoverPointerForMove(Drawable drawable);

    Drawable onHoverPointerForPicker(Drawable drawable);

    Drawable onHoverPointerForStroke(SettingStrokeInfo settingStrokeInfo, Drawable drawable);

    Drawable onHoverPointerForText(SettingTextInfo settingTextInfo, Drawable drawable);
}
