package com.sec.android.mal.access_points;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.JsonWriter;

import com.sec.android.mal.utils.Logger;
import com.sec.malcoreobjects.dap.Bluetooth;

import java.io.IOException;
import java.util.Set;

public class DAPBluetooth extends DataAccessPoint {
    public final static String FILTER_PAIRING_STATE  = "pairing_state";
    public final static String FILTER_DISCOVERY_TIME = "discovery_time";
    public final static String FILTER_STATE = "state";
    public final static String FILTER_SCAN_MODE = "scan_mode";
    public final static String FILTER_EXTERNAL_DEVICE_LIST = "external_device_list";
    public final static String FILTER_ADAPTER_NAME = "adapter_name";

    private Bluetooth mBluetooth = new Bluetooth();
    private BluetoothStateReceiver mReceiver = new BluetoothStateReceiver();


    /**
     * Every registered broadcast first updates the cached state and then tells the listener new
     * data exists. The listener pulls the data later through serializeData.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStates(null, intent);
            if (mListener != null) {
                mListener.onDataAvailable(DAPBluetooth.this);
            }
        }
    }

    /**
     * All filters start disabled. Until a caller enables some, serialized output holds only the
     * dap name and timestamp.
     */
    public DAPBluetooth() {
        mFilters.put(FILTER_DISCOVERY_TIME, false);
        mFilters.put(FILTER_EXTERNAL_DEVICE_LIST, false);
        mFilters.put(FILTER_SCAN_MODE, false);
        mFilters.put(FILTER_STATE, false);
        mFilters.put(FILTER_ADAPTER_NAME, false);
        mFilters.put(FILTER_PAIRING_STATE, false);
    }

    @Override
    public boolean init(Context context, DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        // The base init must run first, because mContext and mListener are used below and by the
        // receiver.
        super.init(context, listener, instancesBound, instancesCount);
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter name is read once here. Later changes arrive only through
        // ACTION_LOCAL_NAME_CHANGED.
        mBluetooth.adapterName = (adapter != null) ? adapter.getName() : "";
        // The current state is seeded by polling, because the broadcasts below only report changes
        // made after registration.
        updateStates(adapter, null);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // Registration here is paired with unregisterReceiver in reset. Calling init twice without
        // a reset registers the same receiver again.
        mContext.registerReceiver(mReceiver, filter);

        Logger.i("Bluetooth Data Access point initialized");

        return true;
    }

    private void updateStates(BluetoothAdapter adapter, Intent intent) {
        // Receiver callbacks, serialization and reset all lock mBluetooth. This keeps the device
        // lists from being appended to while they are iterated or cleared.
        synchronized (mBluetooth) {
            // There are two sources: a polled adapter during init, or a single broadcast. When
            // both are given, the adapter wins and the intent is ignored.
            if (adapter != null) {
                int state = adapter.getState();
                int scan = adapter.getScanMode();
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        mBluetooth.state = "ON";
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        mBluetooth.state = "OFF";
                        // Turning the radio off, or any unknown state, drops the buffered external
                        // devices. This happens only in the polled path; the broadcast path below
                        // leaves the list intact.
                        mBluetooth.externalDevice.clear();
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        mBluetooth.state = "TON";
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        mBluetooth.state = "TOFF";
                        break;
                    default:
                        mBluetooth.state = "OFF";
                        mBluetooth.externalDevice.clear();
                        break;

                }
                switch (scan) {
                    case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                        mBluetooth.scanMode = "CONNECTABLE";
                        break;
                    case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                        mBluetooth.scanMode = "CONNECTABLE_DISCOVERABLE";
                        break;
                    case BluetoothAdapter.SCAN_MODE_NONE:
                    default:
                        mBluetooth.scanMode = "NONE";
                        break;
                }
            } else if (intent != null) {
                String action = intent.getAction();
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // A missing extra defaults to ERROR, which is not one of the four states, so
                    // it falls through to "OFF".
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_ON:
                            mBluetooth.state = "ON";
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            mBluetooth.state = "TON";
                            break;
                        case BluetoothAdapter.STATE_OFF:
                            mBluetooth.state = "OFF";
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            mBluetooth.state = "TOFF";
                            break;
                        default:
                            mBluetooth.state = "OFF";
                            break;
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED)) {
                    // A missing scan-mode extra is reported as "NONE", the same as an explicit
                    // SCAN_MODE_NONE.
                    int scan = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
                    switch (scan) {
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                            mBluetooth.scanMode = "CONNECTABLE";
                            break;
                        case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                            mBluetooth.scanMode = "CONNECTABLE_DISCOVERABLE";
                            break;
                        case BluetoothAdapter.SCAN_MODE_NONE:
                        default:
                            mBluetooth.scanMode = "NONE";
                            break;
                    }
                } else if (action.equals(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED)) {
                    mBluetooth.adapterName =
                        intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME);
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                    mBluetooth.discoveryStartTime = getTimeStamp();
                } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                    mBluetooth.discoveryEndTime = getTimeStamp();
                } else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                    BluetoothDevice btDevice;
                    btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (null != btDevice) {
                        Bluetooth.ExternalDeviceConnectedState ed =
                            new Bluetooth.ExternalDeviceConnectedState();
                        ed.timeStamp = getTimeStamp();
                        ed.deviceName = btDevice.getName();

                        // The class extra may be absent. In that case deviceClass stays at the
                        // object's default instead of "UNCATEGORIZED".
                        BluetoothClass btClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                        if (null != btClass) {
                            int deviceClass = btClass.getMajorDeviceClass();
                            ed.deviceClass = getBluetoothStringClass(deviceClass);
                        }
                        // A missing connection-state extra is treated as disconnected.
                        int connectState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE,
                            BluetoothAdapter.STATE_DISCONNECTED);
                        switch (connectState) {
                        case BluetoothAdapter.STATE_CONNECTED:
                            ed.status = "CONNECTED";
                            break;
                        case BluetoothAdapter.STATE_CONNECTING:
                            ed.status = "CONNECTING";
                            break;
                        case BluetoothAdapter.STATE_DISCONNECTING:
                            ed.status = "DISCONNECTING";
                            break;
                        case BluetoothAdapter.STATE_DISCONNECTED:
                        default:
                            ed.status = "DISCONNECTED";
                            break;
                        }
                        // Every connection change appends a new entry; nothing is deduplicated per
                        // device. A connect followed by a disconnect yields two entries until the
                        // next serialization.
                        mBluetooth.externalDevice.add(ed);
                    }
                } else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice btDevice;
                    btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (null != btDevice) {
                        Bluetooth.ExternalDeviceConnectedState ed =
                            new Bluetooth.ExternalDeviceConnectedState();
                        ed.timeStamp = getTimeStamp();
                        ed.deviceName = btDevice.getName();
                        BluetoothClass btClass = intent.getParcelableExtra(BluetoothDevice.EXTRA_CLASS);
                        if (null != btClass) {
                            int deviceClass = btClass.getMajorDeviceClass();
                            ed.deviceClass = getBluetoothStringClass(deviceClass);
                        }
                        // Discovery results share the external device list with connection events
                        // but leave status unset.
                        mBluetooth.externalDevice.add(ed);
                    }
                } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                    BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (null != device) {
                        Bluetooth.PairedDevice pd =
                            new Bluetooth.PairedDevice();
                        BluetoothClass btClass = device.getBluetoothClass();
                        if (null != btClass) {
                            pd.deviceClass = getBluetoothStringClass(btClass.getMajorDeviceClass());
                        }
                        pd.deviceName = device.getName();
                        pd.timeStamp = getTimeStamp();
                        switch (device.getBondState()) {
                            case BluetoothDevice.BOND_BONDING:
                                pd.pair_status = "pairing";
                                break;
                            case BluetoothDevice.BOND_BONDED:
                                pd.pair_status = "paired";
                                break;
                            default:
                                pd.pair_status = "not_paired";
                                break;
                        }
                        // Each bond-state change appends one entry, so a single pairing can show up
                        // as "pairing" and then "paired".
                        mBluetooth.pairedDevices.add(pd);
                    }
                }
            }
        }
    }

    @Override
    public void reset() {
        // The receiver is unregistered before the state is wiped, so no broadcast can fill it back
        // in afterwards.
        mContext.unregisterReceiver(mReceiver);
        // With the listener cleared, any late serialization skips onInstancesServed.
        mListener = null;
        Logger.d("Bluetooth Data Access point uninitialized");
        synchronized (mBluetooth) {
            mBluetooth.adapterName = "";
            mBluetooth.discoveryEndTime = "";
            mBluetooth.discoveryStartTime = "";
            mBluetooth.externalDevice.clear();
            mBluetooth.pairedDevices.clear();
            mBluetooth.scanMode = "";
            mBluetooth.state = "";
            mBluetooth.timeStamp = "";
        }
    }

    @Override
    public String serializeData(JsonWriter out, boolean isSync) {
        return writeData(out);
    }

    private String writeData(JsonWriter writer) {
        synchronized(mBluetooth) {
            // The snapshot timestamp is taken under the same lock that guards the event updates,
            // so it matches the data written below.
            mBluetooth.timeStamp = getTimeStamp();
            try {
                if (writer != null) {
                    writer.beginObject()
                            .name("dap").value("bluetooth")
                            .name("timeStamp").value(mBluetooth.timeStamp);

                    // Each block is written only when its filter is enabled. The JSON keys for
                    // scan mode and discovery time differ from the filter names.
                    if (mFilters.get(FILTER_ADAPTER_NAME)) {
                        writer.name(FILTER_ADAPTER_NAME).value(mBluetooth.adapterName);
                    }
                    if (mFilters.get(FILTER_STATE)) {
                        writer.name(FILTER_STATE).value(mBluetooth.state);
                    }
                    if (mFilters.get(FILTER_SCAN_MODE)) {
                        writer.name("scanMode").value(mBluetooth.scanMode);
                    }
                    if (mFilters.get(FILTER_DISCOVERY_TIME)) {
                        writer.name("discoveryStartTime").value(mBluetooth.discoveryStartTime)
                                .name("discoveryEndTime").value(mBluetooth.discoveryEndTime);
                    }
                    if (mFilters.get(FILTER_EXTERNAL_DEVICE_LIST)) {
                        writer.name("externalDevice").beginArray();
                        for (Bluetooth.ExternalDeviceConnectedState ed :
                                mBluetooth.externalDevice) {
                            writer.beginObject()
                                    .name("deviceName").value(ed.deviceName)
                                    .name("status").value(ed.status)
                                    .name("timeStamp").value(ed.timeStamp)
                                    .name("deviceClass").value(ed.deviceClass)
                                    .endObject();
                        }
                        writer.endArray();
                    }
                    if (mFilters.get(FILTER_PAIRING_STATE)) {
                        writer.name("pairedDevices").beginArray();
                        for (Bluetooth.PairedDevice pd : mBluetooth.pairedDevices) {
                            writer.beginObject()
                                    .name("deviceName").value(pd.deviceName)
                                    .name("deviceClass").value(pd.deviceClass)
                                    .name("timeStamp").value(pd.timeStamp)
                                    .name("pair_status").value(pd.pair_status)
                                    .endObject();
                        }
                        writer.endArray();
                    }
                    writer.endObject();
                }
                // The writer only receives the fields whose filters are on. The returned string
                // comes from mBluetooth.toJSON(), which sees whatever applyFilters has or has not
                // blanked.
                return mBluetooth.toJSON();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The device and pairing lists are drained after every serialization, success or
                // failure, so each report carries only the events seen since the previous one. The
                // scalar fields (state, scan mode, name, discovery times) are kept and repeat in
                // later reports.
                mBluetooth.externalDevice.clear();
                mBluetooth.pairedDevices.clear();
                // When the instance is bound, each serialization uses up one of the counted
                // instances. The listener is told once the count reaches zero or below, so a count
                // of 3 fires onInstancesServed on the third call, and again on any call after
                // that.
                if (mInstanceBound) {
                    mInstanceCount--;
                    if (mInstanceCount <= 0 && mListener != null) {
                        mListener.onInstancesServed(this);
                    }
                }
            }
            // This is reached only when writing threw IOException. The finally block has still
            // cleared the lists and counted the instance.
            return null;
        }
    }

    /**
     * This maps a major device class to its label. Unknown values and UNCATEGORIZED both give
     * "UNCATEGORIZED".
     */
    static private String getBluetoothStringClass(int btClass) {
        String str = "UNCATEGORIZED";
        switch (btClass) {
            case BluetoothClass.Device.Major.AUDIO_VIDEO:
                str = "AUDIO_VIDEO";
                break;
            case BluetoothClass.Device.Major.COMPUTER:
                str = "COMPUTER";
                break;
            case BluetoothClass.Device.Major.HEALTH:
                str = "HEALTH";
                break;
            case BluetoothClass.Device.Major.IMAGING:
                str = "IMAGING";
                break;
            case BluetoothClass.Device.Major.MISC:
                str = "MISC";
                break;
            case BluetoothClass.Device.Major.NETWORKING:
                str = "NETWORKING";
                break;
            case BluetoothClass.Device.Major.PERIPHERAL:
                str = "PERIPHERAL";
                break;
            case BluetoothClass.Device.Major.PHONE:
                str = "PHONE";
                break;
            case BluetoothClass.Device.Major.TOY:
                str = "TOY";
                break;
            case BluetoothClass.Device.Major.WEARABLE:
                str = "WEARABLE";
                break;
            case BluetoothClass.Device.Major.UNCATEGORIZED:
            default:
                break;
        }
        return str;
    }

    /**
     * This blanks or clears cached fields whose filter is off, so toJSON leaves out disabled data.
     * Unlike the event handlers, it runs without taking the mBluetooth lock.
     */
    @Override
    public void applyFilters() {
        Set<String> keys = mFilters.keySet();
        for (String filter : keys) {
            // Only disabled filters are acted on. Enabled ones keep their values, and keys not
            // listed below are ignored.
            if (!mFilters.get(filter)) {
                if (FILTER_STATE.compareTo(filter) == 0) {
                    mBluetooth.state = "";
                } else if (FILTER_DISCOVERY_TIME.compareTo(filter) == 0) {
                    mBluetooth.discoveryStartTime = "";
                    mBluetooth.discoveryEndTime = "";
                } else if (FILTER_SCAN_MODE.compareTo(filter) == 0) {
                    mBluetooth.scanMode = "";
                } else if (FILTER_EXTERNAL_DEVICE_LIST.compareTo(filter) == 0) {
                    mBluetooth.externalDevice.clear();
                } else if (FILTER_ADAPTER_NAME.compareTo(filter) == 0) {
                    mBluetooth.adapterName = "";
                } else if (FILTER_PAIRING_STATE.compareTo(filter) == 0) {
                    mBluetooth.pairedDevices.clear();
                }
            }
        }
    }
}
