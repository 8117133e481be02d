package com.sec.android.mal.access_points;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.util.JsonWriter;

import com.sec.malcoreobjects.dap.AirplaneMode;

import java.io.IOException;

/**
 * Records each airplane-mode change between serializations. A serialization with no change since
 * the last one reports the current state from Settings.Global.
 */
public class DAPAirplaneMode extends DataAccessPoint {
    private AirplaneMode mAirplaneModeObject = new AirplaneMode();

    public DAPAirplaneMode() {
        mFilters.put(AirplaneMode.FILTER_STATE, false);
    }

    @Override
    public boolean init(Context context, DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        super.init(context, listener, instancesBound, instancesCount);
        mContext.registerReceiver(mAirplaneModeObserver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        return true;
    }

    @Override
    public void reset() {
        mContext.unregisterReceiver(mAirplaneModeObserver);
        synchronized (mAirplaneModeObject) {
            mAirplaneModeObject.data.clear();
        }
        mListener = null;
    }

    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        synchronized (mAirplaneModeObject) {
            mAirplaneModeObject.timeStamp = getTimeStamp();
            try {
                if (mFilters.get(AirplaneMode.FILTER_STATE) && mAirplaneModeObject.data.isEmpty())
                    addState(Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
                if (writer != null) {
                    writer.beginObject().name("dap").value(mAirplaneModeObject.dap).name("timeStamp").value(mAirplaneModeObject.timeStamp);
                    if (mFilters.get(AirplaneMode.FILTER_STATE)) {
                        writer.name(AirplaneMode.DATA).beginArray();
                        for (AirplaneMode.State state : mAirplaneModeObject.data) {
                            writer.beginObject().name(AirplaneMode.State.NAME).value(state.state)
                                    .name(AirplaneMode.State.TIMESTAMP).value(state.timeStamp).endObject();
                        }
                        writer.endArray();
                    }
                    writer.endObject();
                }
                return mAirplaneModeObject.toJSON();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each change is reported once.
                mAirplaneModeObject.data.clear();
                countInstance();
            }
            return null;
        }
    }

    private void addState(boolean on) {
        AirplaneMode.State state = new AirplaneMode.State();
        state.state = on ? AirplaneMode.State.STATE_ON : AirplaneMode.State.STATE_OFF;
        state.timeStamp = getTimeStamp();
        mAirplaneModeObject.data.add(state);
    }

    private class AirplaneModeObserver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mFilters.get(AirplaneMode.FILTER_STATE)) {
                synchronized (mAirplaneModeObject) {
                    addState(intent.getBooleanExtra("state", false));
                }
            }
            if (mListener != null)
                mListener.onDataAvailable(DAPAirplaneMode.this);
        }
    }

    private AirplaneModeObserver mAirplaneModeObserver = new AirplaneModeObserver();
}
