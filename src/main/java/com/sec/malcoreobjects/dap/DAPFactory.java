/*
 * Turns a JSON string made by one of the toJSON methods back into the matching DAP subclass. It
 * streams through the top-level object only until it finds the "dap" key. It then hands the whole
 * string to Gson with the class chosen for that name, so other keys may come before or after
 * "dap".
 */
package com.sec.malcoreobjects.dap;

import android.util.JsonReader;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.StringReader;

public class DAPFactory {
    /**
     * Returns null when the input has no top-level "dap" key, names an unknown type, or fails to
     * read; read errors are printed, not thrown.
     */
    public static DAP getAccessPoint(String serialised) {

        DAP dapWrapper = null;
        JsonReader reader;
        Gson gson = new Gson();

        // The streaming reader only finds the type name; once the class is known, Gson parses the
        // full string again from the start.
        reader = new JsonReader(new StringReader(serialised));
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Keys other than "dap" are skipped whole by skipValue, nested objects and arrays
                // included. For example, {"timeStamp":"t","dap":"wifi"} skips timeStamp, reads
                // wifi and parses the full text as WiFi.
                if (name.equals("dap")) {
                    String jsonApp = reader.nextString();

                    // compareTo returning 0 is an exact, case-sensitive match; the first match
                    // wins, and an unmatched name leaves dapWrapper null.
                    if (jsonApp.compareTo(Battery.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, Battery.class);
                    } else if (jsonApp.compareTo(WiFi.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, WiFi.class);
                    } else if (jsonApp.compareTo(PhoneCalls.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, PhoneCalls.class);
                    } else if (jsonApp.compareTo(Bluetooth.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, Bluetooth.class);
                    } else if (jsonApp.compareTo(AirplaneMode.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, AirplaneMode.class);
                    } else if (jsonApp.compareTo(SMS.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, SMS.class);
                    } else if (jsonApp.compareTo(PackageObject.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, PackageObject.class);
                    } else if (jsonApp.compareTo(Power.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, Power.class);
                    } else if (jsonApp.compareTo(Contacts.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, Contacts.class);
                    } else if (jsonApp.compareTo(Memory.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, Memory.class);
                    } else if (jsonApp.compareTo(CalendarDAP.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, CalendarDAP.class);
                    } else if (jsonApp.compareTo(Network.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, Network.class);
                    } else if (jsonApp.compareTo(Accounts.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, Accounts.class);
                    } else if (jsonApp.compareTo(Media.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, Media.class);
                    } else if (jsonApp.compareTo("global_settings") == 0) {
                        dapWrapper = gson.fromJson(serialised, DeviceSettings.Global.class);
                    } else if (jsonApp.compareTo(SPen.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, SPen.class);
                    } else if (jsonApp.compareTo("system_settings") == 0) {
                        dapWrapper = gson.fromJson(serialised, DeviceSettings.System.class);
                    } else if (jsonApp.compareTo(TrafficStats.NAME) == 0) {
                        dapWrapper = gson.fromJson(serialised, TrafficStats.class);
                    }

                    // Only the first "dap" key counts: the reader is closed and the result
                    // returned at once.
                    reader.close();
                    return dapWrapper;
                } else {
                    reader.skipValue();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached when the object ends without a "dap" key, or after an IOException, with
        // dapWrapper still null.
        return dapWrapper;
    }
}
