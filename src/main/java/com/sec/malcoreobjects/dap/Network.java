/*
 * Records the network connection state as one of three lower-case strings under the dap name
 * "network", serialised with Gson.
 */
package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

public class Network extends DAP {

    @Override
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * String for Filter name
     */
    public final static String NAME = "network";

    /**
     * String for Filter state
     */
    public final static String FILTER_STATE = "state";
    public static final String STATE_CONNECTED = "connected";
    public static final String STATE_CONNECTING = "connecting";
    public static final String STATE_DISCONNECTED = "disconnected";

    /**
     * Starts as disconnected, so an object never filled in reports no connection rather than an
     * empty state.
     */
    public String state = STATE_DISCONNECTED;

    public Network() {
        super(NAME);
    }
}
