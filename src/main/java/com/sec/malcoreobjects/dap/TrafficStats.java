/*
 * Collects per-package traffic counters, bytes sent and received over mobile and over Wi-Fi, as a
 * list of Stats entries. The object is tagged "trafficstats" and serialised with Gson.
 */
package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

import java.util.ArrayList;

public class TrafficStats extends DAP {

    @Override
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public final static String NAME = "trafficstats";

    public static class Stats {

        public static final String NAME = "stats";

        /**
         * These constants equal the field names below, so they are also the keys Gson writes for
         * each entry.
         */
        public static final String PACKAGE_NAME = "package_name";
        public static final String MOBILE_TX_BYTES = "mobile_tx_bytes";
        public static final String MOBILE_RX_BYTES = "mobile_rx_bytes";
        public static final String WIFI_TX_BYTES = "wifi_tx_bytes";
        public static final String WIFI_RX_BYTES = "wifi_rx_bytes";

        public String package_name = "";
        /**
         * Counters are longs starting at 0, so an entry with no recorded traffic still writes zero
         * for every direction.
         */
        public long mobile_tx_bytes = 0;
        public long mobile_rx_bytes = 0;
        public long wifi_tx_bytes = 0;
        public long wifi_rx_bytes = 0;

    }

    public ArrayList<Stats> stats = new ArrayList<TrafficStats.Stats>();

    public TrafficStats() {
        super(NAME);
    }

}
