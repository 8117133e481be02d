/*
 * Callbacks telling whether the eraser, filling, pen or text setting view is shown or hidden.
 */
package com.samsung.spensdk.applistener;

public interface SettingViewShowListener {
    void onEraserSettingViewShow(boolean isShown);

    void onFillingSettingViewShow(boolean isShown);

    void onPenSettingViewShow(boolean isShown);

    void onTextSettingViewShow(boolean isShown);
}
