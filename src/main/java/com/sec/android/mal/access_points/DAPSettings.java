package com.sec.android.mal.access_points;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.util.JsonWriter;

import com.sec.malcoreobjects.dap.DAP;
import com.sec.malcoreobjects.dap.DeviceSettings;

import java.io.IOException;
import java.util.Map;

/**
 * Common part of the settings access points. Every tracked attribute names a setting; its value
 * is read as a string at each serialization, and a change of it tells the listener.
 */
abstract class DAPSettings extends DataAccessPoint {
    private DAP mSettingsObject;
    private Map<String, String> mSettings;

    DAPSettings(DAP settingsObject, Map<String, String> settings) {
        mSettingsObject = settingsObject;
        mSettings = settings;
    }

    abstract String readSetting(ContentResolver resolver, String name);

    abstract Uri getUriFor(String name);

    @Override
    public boolean init(Context context, DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        super.init(context, listener, instancesBound, instancesCount);
        for (Map.Entry<String, Boolean> filter : mFilters.entrySet()) {
            if (filter.getValue())
                mContext.getContentResolver().registerContentObserver(getUriFor(filter.getKey()), false, mSettingsObserver);
        }
        return true;
    }

    @Override
    public void reset() {
        mContext.getContentResolver().unregisterContentObserver(mSettingsObserver);
        mListener = null;
    }

    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        synchronized (mSettingsObject) {
            mSettingsObject.timeStamp = getTimeStamp();
            mSettings.clear();
            for (Map.Entry<String, Boolean> filter : mFilters.entrySet()) {
                if (filter.getValue())
                    mSettings.put(filter.getKey(), readSetting(mContext.getContentResolver(), filter.getKey()));
            }
            try {
                if (writer != null) {
                    writer.beginObject().name("dap").value(mSettingsObject.dap).name("timeStamp").value(mSettingsObject.timeStamp);
                    writer.name(DeviceSettings.SETTINGS).beginObject();
                    for (Map.Entry<String, String> setting : mSettings.entrySet())
                        writer.name(setting.getKey()).value(setting.getValue());
                    writer.endObject();
                    writer.endObject();
                }
                return mSettingsObject.toJSON();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                countInstance();
            }
            return null;
        }
    }

    private ContentObserver mSettingsObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            if (mListener != null)
                mListener.onDataAvailable(DAPSettings.this);
        }
    };
}
