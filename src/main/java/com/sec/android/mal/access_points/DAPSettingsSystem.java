package com.sec.android.mal.access_points;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.Settings;

import com.sec.malcoreobjects.dap.DeviceSettings;

/**
 * Reports the Settings.System values that the profile tracks.
 */
public class DAPSettingsSystem extends DAPSettings {

    public DAPSettingsSystem() {
        this(new DeviceSettings.System());
    }

    private DAPSettingsSystem(DeviceSettings.System settingsObject) {
        super(settingsObject, settingsObject.settings);
    }

    @Override
    String readSetting(ContentResolver resolver, String name) {
        return Settings.System.getString(resolver, name);
    }

    @Override
    Uri getUriFor(String name) {
        return Settings.System.getUriFor(name);
    }
}
