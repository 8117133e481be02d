package com.sec.android.mal.access_points;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

import com.sec.malcoreobjects.dap.DeviceSettings;

/**
 * Reports the Settings.Global values that the profile tracks.
 */
public class DAPSettingsGlobal extends DAPSettings {

    public DAPSettingsGlobal() {
        this(new DeviceSettings.Global());
    }

    private DAPSettingsGlobal(DeviceSettings.Global settingsObject) {
        super(settingsObject, settingsObject.settings);
    }

    @Override
    String readSetting(ContentResolver resolver, String name) {
        return Settings.Global.getString(resolver, name);
    }

    @Override
    Uri getUriFor(String name) {
        return Settings.Global.getUriFor(name);
    }
}
