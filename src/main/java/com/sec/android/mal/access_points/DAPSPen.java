package com.sec.android.mal.access_points;

import android.content.Context;
import android.hardware.input.InputManager;
import android.util.JsonWriter;
import android.view.InputDevice;

import com.sec.malcoreobjects.dap.SPen;

import java.io.IOException;

/**
 * Reports the pen status from the input devices: 1 while a stylus input device is attached, 0
 * otherwise. Input devices being added or removed tell the listener.
 */
public class DAPSPen extends DataAccessPoint implements InputManager.InputDeviceListener {
    private SPen mSPenObject = new SPen();

    public DAPSPen() {
        mFilters.put(SPen.FILTER_STATUS, false);
    }

    @Override
    public boolean init(Context context, DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        super.init(context, listener, instancesBound, instancesCount);
        getInputManager().registerInputDeviceListener(this, null);
        return true;
    }

    @Override
    public void reset() {
        getInputManager().unregisterInputDeviceListener(this);
        mListener = null;
    }

    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        synchronized (mSPenObject) {
            mSPenObject.timeStamp = getTimeStamp();
            try {
                if (mFilters.get(SPen.FILTER_STATUS))
                    mSPenObject.status = isStylusAttached() ? 1 : 0;
                if (writer != null) {
                    writer.beginObject().name("dap").value(mSPenObject.dap).name("timeStamp").value(mSPenObject.timeStamp);
                    if (mFilters.get(SPen.FILTER_STATUS))
                        writer.name(SPen.FILTER_STATUS).value(mSPenObject.status);
                    writer.endObject();
                }
                return mSPenObject.toJSON();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                countInstance();
            }
            return null;
        }
    }

    private InputManager getInputManager() {
        return (InputManager) mContext.getSystemService(Context.INPUT_SERVICE);
    }

    private boolean isStylusAttached() {
        InputManager inputManager = getInputManager();
        for (int id : inputManager.getInputDeviceIds()) {
            InputDevice device = inputManager.getInputDevice(id);
            if (device != null && device.supportsSource(InputDevice.SOURCE_STYLUS))
                return true;
        }
        return false;
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        onInputDeviceChanged(deviceId);
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
        onInputDeviceChanged(deviceId);
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
        if (mListener != null)
            mListener.onDataAvailable(this);
    }
}
