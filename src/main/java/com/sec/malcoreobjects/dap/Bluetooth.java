/*
 * Captures the Bluetooth adapter's name, power state and scan mode, the start and end of
 * discovery, and lists of paired devices and external device connection events. State, ScanMode
 * and DiscoveryState only carry string constants. PairedDevice and ExternalDeviceConnectedState
 * are list elements whose fields Gson writes under the names their constants spell. DAPFactory
 * picks this class for the dap key "bluetooth".
 */
package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Bluetooth extends DAP {

    @Override
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * String for Filter name
     */
    public final static String NAME = "bluetooth";

    /**
     * String for Filter getAdapterName
     */
    public final static String ADAPTER_NAME = "adapter_name";


    /**
     * Holds constants only; the state field stores one of them as a plain string.
     */
    public static class State {
        /**
         * String for Filter state
         */
        public final static String NAME = "state";

        public static final String STATE_OFF = "OFF";
        public static final String STATE_ON = "ON";
        /**
         * Transitional states use the short codes TON and TOFF rather than full words.
         */
        public static final String STATE_TURNING_ON = "TON";
        public static final String STATE_TURNING_OFF = "TOFF";
    }

    public static class ScanMode {
        /**
         * String for Filter getScanMode
         */
        public final static String NAME = "scanMode";

        public static final String CONNECTABLE = "CONNECTABLE";
        public static final String CONNECTABLE_DISCOVERABLE = "CONNECTABLE_DISCOVERABLE";
        public static final String NONE = "NONE";
    }

    /**
     * These two constants equal the field names discoveryStartTime and discoveryEndTime, which
     * hold the times as strings.
     */
    public static class DiscoveryState {

        /**
         * String for Filter getDiscoveryState
         */
        public final static String DISCOVERY_START = "discoveryStartTime";
        public final static String DISCOVERY_END = "discoveryEndTime";
    }

    /**
     * One entry per paired device; pair_status takes a PAIRED_STATE_ value, lower case unlike the
     * other states in this class.
     */
    public static class PairedDevice {

        /**
         * String for Filter pairedDevice
         */
        public static final String PAIRED_DEVICES = "pairedDevices";

        public static final String DEVICE_NAME = "deviceName";
        public static final String DEVICE_CLASS = "deviceClass";
        public static final String PAIRED_STATUS = "pair_status";
        public static final String TIMESTAMP = "timeStamp";

        public static final String PAIRED_STATE_PAIRING = "pairing";
        public static final String PAIRED_STATE_PAIRED = "paired";
        public static final String PAIRED_STATE_NOT_PAIRED = "not_paired";

        public String deviceName = "";
        public String pair_status = "";
        public String timeStamp = "";
        public String deviceClass = "";
    }
    
    /**
     * One entry per connection change of an external device, with status taking a STATE_ value and
     * timeStamp saying when it happened.
     */
    public static class ExternalDeviceConnectedState {

        public static final String EXTERNAL_DEVICE = "externalDevice";
        public static final String DEVICE_NAME = "deviceName";
        public static final String CONNECTION_STATUS = "status";
        public static final String TIMESTAMP = "timeStamp";
        public static final String DEVICE_CLASS = "deviceClass";

        public static final String STATE_CONNECTED = "CONNECTED";
        public static final String STATE_CONNECTING = "CONNECTING";
        public static final String STATE_DISCONNECTED = "DISCONNECTED";
        public static final String STATE_DISCONNECTING = "DISCONNECTING";

        public String deviceName = "";
        public String status = "";
        public String timeStamp = "";
        public String deviceClass = "";
    }

    public String adapterName = "";
    /**
     * Defaults to OFF and NONE rather than empty strings, so an unfilled object reads as an
     * adapter that is off and not scanning.
     */
    public String state = State.STATE_OFF;
    public String scanMode = ScanMode.NONE;
    public String discoveryStartTime = "";
    public String discoveryEndTime = "";
    /**
     * Both lists start empty rather than null, so they always appear in the JSON and callers can
     * add to them without a check.
     */
    public ArrayList<ExternalDeviceConnectedState> externalDevice = new ArrayList<ExternalDeviceConnectedState>();
    public ArrayList<PairedDevice> pairedDevices = new ArrayList<PairedDevice>();

    public Bluetooth() {
        super(NAME);
    }
}
