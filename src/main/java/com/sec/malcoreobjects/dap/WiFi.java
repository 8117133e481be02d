/*
 * Describes Wi-Fi: the adapter state, signal strength as rssiStrength, and a list of configured
 * networks with their identifiers, keys, priority and status. State holds only constants, and
 * ConfiguredNetwork is the list element. The object is written with Gson and rebuilt by DAPFactory
 * for the dap key "wifi".
 */
package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

import java.util.ArrayList;

public class WiFi extends DAP {

    @Override
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * String for Filter name
     */
    public final static String NAME = "wifi";

    public static class State {
        /**
         * String for Filter get state
         */
        public static final String NAME = "state";
        public static final String ENABLING = "ENABLING";
        public static final String ENABLED = "ENABLED";
        public static final String DISABLING = "DISABLING";
        public static final String DISABLED = "DISABLED";
        public static final String UNKNOWN = "UNKNOWN";

    }

    /**
     * These fields have no initialisers, so the strings and wepKeys start null and Gson by default
     * leaves them out of the JSON, while networkId and priority write 0.
     */
    public static class ConfiguredNetwork {

        public static final String CONFIGURED_NETWORKS = "configuredNetworks";

        public static final String BSSID = "bssid";
        /**
         * Matches the field networkId, the key Gson writes.
         */
        public static final String NETWORK_ID = "networkId";
        public static final String PRE_SHARED_KEY = "preSharedKey";
        public static final String PRIORITY = "priority";
        public static final String SSID = "ssid";

        public static final String WEPKEYS = "wepKeys";

        /**
         * Each element wraps one key string; the enclosing array may be null, as noted above.
         */
        public static class WepKeys {
            public static final String NAME = "wepKeys";
            public static final String KEY = "key";
            public String key = "";
        }

        public static final String STATUS = "status";

        /**
         * status takes one of these values, with CURRENT kept as a value separate from ENABLED.
         */
        public static final String STATUS_CURRENT = "CURRENT";
        public static final String STATUS_DISABLED = "DISABLED";
        public static final String STATUS_ENABLED = "ENABLED";

        public String bssid;
        public int networkId;
        public String preSharedKey;
        public int priority;
        public String ssid;
        public WepKeys[] wepKeys;
        public String status;
    }

    public static final String RSSI_STRENGTH = "rssiStrength";

    /**
     * Defaults to UNKNOWN and an empty list, so an unfilled object still serialises with both a
     * state and a configuredNetworks key.
     */
    public String state = State.UNKNOWN;
    public int rssiStrength = 0;

    public ArrayList<ConfiguredNetwork> configuredNetworks = new ArrayList<WiFi.ConfiguredNetwork>();

    public WiFi() {
        super(NAME);
    }

}
