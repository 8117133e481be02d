package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

import java.util.HashMap;

/**
 * Values of device settings, by setting name. The tracked attributes of a profile name the
 * settings to read, e.g. "airplane_mode_on"; a setting that is not set reads as null.
 */
public class DeviceSettings {

    /**
     * String for Filter settings
     */
    public static final String SETTINGS = "settings";

    /**
     * Settings.Global values
     */
    public static class Global extends DAP {

        public final static String NAME = "global_settings";

        public HashMap<String, String> settings = new HashMap<String, String>();

        public Global() {
            super(NAME);
        }

        @Override
        public String toJSON() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    /**
     * Settings.System values
     */
    public static class System extends DAP {

        public final static String NAME = "system_settings";

        public HashMap<String, String> settings = new HashMap<String, String>();

        public System() {
            super(NAME);
        }

        @Override
        public String toJSON() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }
}
