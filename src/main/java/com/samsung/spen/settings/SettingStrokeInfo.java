package com.samsung.spen.settings;

/**
 * Named by CustomHoverPointerSettingListener only; no caller reads a member of it.
 */
public class SettingStrokeInfo {
}
