package com.samsung.sdraw;

/**
 * The filling colour as PenSettingsStore keeps it.
 */
class FillingSettings extends FillingSettingInfo {
}
