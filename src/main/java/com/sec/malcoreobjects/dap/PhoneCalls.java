/*
 * Logs phone calls as a list of CallState entries, each with an OUTGOING, INCOMING or MISSED
 * status, a duration and a timeStamp. The object is tagged "phone_calls" and serialised with Gson
 * for DAPFactory.
 */
package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

import java.util.ArrayList;

public class PhoneCalls extends DAP {

    @Override
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
    public final static String NAME = "phone_calls";

    public static class CallState {

        /**
         * String for Filter status
         */
        public final static String STATUS = "status";

        public final static String STATUS_OUTGOING = "OUTGOING";
        public final static String STATUS_INCOMING = "INCOMING";
        public final static String STATUS_MISSED = "MISSED";
        /**
         * String for Filter duration
         */
        public final static String DURATION = "duration";

        /**
         * String for Filter timeStamp
         */
        public final static String TIMESTAMP = "timeStamp";

        public String timeStamp = "";

        /**
         * status takes one of the STATUS_ constants; duration is a plain int starting at 0, with
         * no unit fixed by this class.
         */
        public String status = "";
        public int duration = 0;
    }

    /**
     * String for Filter calls
     */
    public final static String CALLS = "calls";

    /**
     * CALLS matches this field name, so it is the JSON key for the list.
     */
    public ArrayList<CallState> calls = new ArrayList<PhoneCalls.CallState>();

    public PhoneCalls() {
        super(NAME);
    }

}
