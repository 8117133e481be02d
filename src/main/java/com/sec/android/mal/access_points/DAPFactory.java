package com.sec.android.mal.access_points;

import com.sec.malcoreobjects.dap.Memory;

public class DAPFactory {

    /**
     * The factory is created eagerly, and the private constructor makes it the only instance.
     */
    private static DAPFactory sDAPFactory = new DAPFactory();

    private DAPFactory() {

    }

    public static DAPFactory getInstance() {
        return sDAPFactory;
    }

    /**
     * Names are matched exactly and case-sensitively. Each call returns a new, uninitialised
     * access point, and an unknown name yields null. A null argument throws, because compareTo is
     * called on it.
     */
    public DataAccessPoint getDAP(String dap) {
        if (dap.compareTo("bluetooth") == 0) {
            return new DAPBluetooth();
        } else if (dap.compareTo("wifi") == 0) {
            return new DAPWifi();
        } else if (dap.compareTo("phone_calls") == 0) {
            return new DAPPhoneCalls();
        } else if (dap.compareTo("battery") == 0) {
            return new DAPBattery();
        } else if (dap.compareTo("airplane_mode") == 0) {
            return new DAPAirplaneMode();
        } else if (dap.compareTo("sms") == 0) {
            return new DAPSms();
        } else if (dap.compareTo("package") == 0) {
            return new DAPPackageObserver();
        } else if (dap.compareTo("power") == 0) {
            return new DAPPower();
        } else if (dap.compareTo("contacts") == 0) {
            return new DAPContacts();
        } else if (dap.compareTo(Memory.NAME) == 0) {
            return new DAPMemory();
        } else if (dap.compareTo("calendar") == 0) {
            return new DAPCalendar();
        } else if (dap.compareTo("network") == 0) {
            return new DAPNetwork();
        } else if (dap.compareTo("account") == 0) {
            return  new DAPAccounts();
        } else if (dap.compareTo("media") == 0) {
            return new DAPMedia();
        } else if (dap.compareTo("global_settings") == 0) {
            return new DAPSettingsGlobal();
        } else if (dap.compareTo("spen") == 0) {
            return new DAPSPen();
        } else if (dap.compareTo("system_settings") == 0) {
            return new DAPSettingsSystem();
        } else if (dap.compareTo("trafficstats") == 0) {
            return new DAPTrafficStats();
        }
        return null;
    }
}
