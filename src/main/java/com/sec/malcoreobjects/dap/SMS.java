package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * SMS activity as direction and time per message. No message content is stored.
 */
public class SMS extends DAP {

    @Override
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
    /**
     * String for Filter name
     */
    public final static String NAME = "sms";

    public static final String FILTER_RECEIVED = "received";
    public static final String FILTER_SENT = "sent";

    public static class SMSData {

        /**
         * String for Filter sms_data
         */
        public static final String NAME = "sms_data";

        public static final String STATUS_OUTGOING = "OUTGOING";
        public static final String STATUS_INCOMING = "INCOMING";
        /**
         * The direction is held in the field type, and Gson writes it as "type".
         */
        public static final String STATUS = "type";
        public static final String TIMESTAMP = "timeStamp";

        /**
         * No defaults here, so Gson leaves these fields out when null rather than writing empty
         * strings.
         */
        public String timeStamp;
        public String type;
    }

    public ArrayList<SMSData> sms_data = new ArrayList<SMSData>();

    public SMS() {
        super(NAME);
    }
}
