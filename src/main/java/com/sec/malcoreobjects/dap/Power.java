package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

/**
 * Last boot and shutdown times kept as strings, in the same form as timeStamp.
 */
public class Power extends DAP {

    @Override
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * String for Filter name
     */
    public final static String NAME = "power";

    /**
     * String for Filter boot_time
     */
    public final static String FILTER_BOOT_TIME = "boot";

    /**
     * String for Filter shutdown_time
     */
    public final static String FILTER_SHUTDOWN_TIME = "shutdown";

    /**
     * Boot time
     */
    public String boot = "";

    /**
     * Shutdown time
     */
    public String shutdown = "";

    /**
     * Fixes "dap" to "power" for DAPFactory.
     */
    public Power() {
        super(NAME);
    }

}
