/*
 * Records airplane mode changes as a list of State entries, each an ON or OFF value with its own
 * timeStamp. The object is tagged "airplane_mode" and serialised to JSON with Gson.
 */
package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

import java.util.ArrayList;

public class AirplaneMode extends DAP {

    @Override
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * String for Filter name
     */
    public static final String NAME = "airplane_mode";

    /**
     * String for Filter data
     */
    public static final String DATA = "data";

    /**
     * String for Filter state
     */
    public static final String FILTER_STATE = "state";

    public static class State {

        /**
         * String for Filter state
         */
        public static final String NAME = "state";

        public static final String STATE_ON = "ON";
        public static final String STATE_OFF = "OFF";
        /**
         * String for Filter timeStamp
         */
        public static final String TIMESTAMP = "timeStamp";

        /**
         * Meant to take STATE_ON or STATE_OFF, but nothing checks this, so any string is written
         * as is; empty means no value was set.
         */
        public String state = "";
        public String timeStamp = "";

        public State() { }
    }

    /**
     * DATA spells this field's name, so it is the JSON key under which the list appears.
     */
    public ArrayList<State> data = new ArrayList<State>();

    public AirplaneMode() {
        super(NAME);
    }
}
