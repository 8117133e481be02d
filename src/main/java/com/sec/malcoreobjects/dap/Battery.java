/*
 * Describes the battery at one moment: its health, charge level against its maximum, temperature,
 * voltage, technology, and a nested Charger with plug type and charging status. Health and charger
 * values are plain strings meant to take the constants declared here. The object is written with
 * Gson and rebuilt by DAPFactory when the dap key is "battery".
 */
package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

public class Battery extends DAP {

    @Override
    public String toJSON() {
        // Uses a new Gson per call, which writes instance fields, including dap and timeStamp from
        // DAP, and skips the static constants.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * String for Filter name
     */
    public final static String NAME = "battery";
    public static final String HEALTH_UNSPECIFIED_FAILURE = "FAILURE";
    public static final String HEALTH_COLD = "COLD";
    public static final String HEALTH_DEAD = "DEAD";
    public static final String HEALTH_GOOD = "GOOD";
    public static final String HEALTH_OVERHEAT = "OVERHEAT";
    public static final String HEALTH_OVER_VOLTAGE = "OVERVOLTAGE";
    public static final String HEALTH_UNKNOWN = "UNKNOWN";

    /**
     * Each FILTER_ value equals the name of the field it stands for, so one string serves as both
     * the filter name and the JSON key.
     */
    public static final String FILTER_HEALTH = "health";
    public static final String FILTER_LEVEL = "level";
    public static final String FILTER_MAX_LEVEL = "max_level";
    public static final String FILTER_TEMPERATURE = "temperature";
    public static final String FILTER_VOLTAGE = "voltage";
    public static final String FILTER_TECHNOLOGY = "technology";
    public static final String FILTER_CHARGER = "charger";

    public static class Charger {

        public static final String NAME = "charger";
        public static final String CHARGER_TYPE = "chargerType";
        public static final String STATUS = "status";

        public static final String CHARGING_STATUS_CHARGING = "CHARGING";
        public static final String CHARGING_STATUS_DISCHARGING = "DISCHARING";
        public static final String CHARGING_STATUS_UNKNOWN = "UNKNOWN";
        public static final String CHARGING_STATUS_FULL = "FULL";
        public static final String CHARGING_STATUS_NOT_CHARGING = "NOT_CHARGING";

        public static final String CHARGER_PLUGGED_AC = "AC";
        public static final String CHARGER_PLUGGED_USB = "USB";
        public static final String CHARGER_PLUGGED_WIRELESS = "WIRELESS";

        /**
         * Meant to take a CHARGER_PLUGGED_ value, while status takes a CHARGING_STATUS_ value;
         * neither is checked.
         */
        public String chargerType = "";
        public String status = "";
    }

    public String health = "";
    /**
     * Starts at 0 along with max_level, so anyone computing level over max_level must handle a
     * zero maximum.
     */
    public int level = 0;
    public int max_level = 0;
    public double temperature = 0.0;
    public int voltage = 0;
    public String technology = "";

    /**
     * Created eagerly, so charger is never null here and always appears in the JSON, with empty
     * strings until filled.
     */
    public Charger charger = new Charger();

    public Battery() {
        super(NAME);
    }

}
