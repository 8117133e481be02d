package com.sec.android.mal.access_points;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.JsonWriter;

import com.sec.android.mal.utils.Logger;
import com.sec.malcoreobjects.dap.Battery;

import java.io.IOException;

/**
 * Reports the battery from the sticky ACTION_BATTERY_CHANGED broadcast; each new broadcast tells
 * the listener.
 */
public class DAPBattery extends DataAccessPoint {
    private Battery mBatteryObject = new Battery();

    public DAPBattery() {
        mFilters.put(Battery.FILTER_HEALTH, false);
        mFilters.put(Battery.FILTER_LEVEL, false);
        mFilters.put(Battery.FILTER_MAX_LEVEL, false);
        mFilters.put(Battery.FILTER_TEMPERATURE, false);
        mFilters.put(Battery.FILTER_VOLTAGE, false);
        mFilters.put(Battery.FILTER_TECHNOLOGY, false);
        mFilters.put(Battery.FILTER_CHARGER, false);
    }

    @Override
    public boolean init(Context context, DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        super.init(context, listener, instancesBound, instancesCount);
        mContext.registerReceiver(mBatteryObserver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        Logger.d("Battery DAP initialized");
        return true;
    }

    @Override
    public void reset() {
        mContext.unregisterReceiver(mBatteryObserver);
        mListener = null;
    }

    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        synchronized (mBatteryObject) {
            mBatteryObject.timeStamp = getTimeStamp();
            try {
                // A null receiver only reads the last sticky broadcast.
                Intent status = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                if (status != null)
                    updateState(status);
                if (writer != null) {
                    writer.beginObject().name("dap").value(mBatteryObject.dap).name("timeStamp").value(mBatteryObject.timeStamp);
                    if (mFilters.get(Battery.FILTER_HEALTH))
                        writer.name(Battery.FILTER_HEALTH).value(mBatteryObject.health);
                    if (mFilters.get(Battery.FILTER_LEVEL))
                        writer.name(Battery.FILTER_LEVEL).value(mBatteryObject.level);
                    if (mFilters.get(Battery.FILTER_MAX_LEVEL))
                        writer.name(Battery.FILTER_MAX_LEVEL).value(mBatteryObject.max_level);
                    if (mFilters.get(Battery.FILTER_TEMPERATURE))
                        writer.name(Battery.FILTER_TEMPERATURE).value(mBatteryObject.temperature);
                    if (mFilters.get(Battery.FILTER_VOLTAGE))
                        writer.name(Battery.FILTER_VOLTAGE).value(mBatteryObject.voltage);
                    if (mFilters.get(Battery.FILTER_TECHNOLOGY))
                        writer.name(Battery.FILTER_TECHNOLOGY).value(mBatteryObject.technology);
                    if (mFilters.get(Battery.FILTER_CHARGER))
                        writer.name(Battery.Charger.NAME).beginObject()
                                .name(Battery.Charger.CHARGER_TYPE).value(mBatteryObject.charger.chargerType)
                                .name(Battery.Charger.STATUS).value(mBatteryObject.charger.status)
                                .endObject();
                    writer.endObject();
                }
                return mBatteryObject.toJSON();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                countInstance();
            }
            return null;
        }
    }

    /**
     * Fills only the fields whose filters are on; the others keep their defaults.
     */
    private void updateState(Intent status) {
        if (mFilters.get(Battery.FILTER_HEALTH)) {
            switch (status.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN)) {
                case BatteryManager.BATTERY_HEALTH_GOOD:
                    mBatteryObject.health = Battery.HEALTH_GOOD;
                    break;
                case BatteryManager.BATTERY_HEALTH_COLD:
                    mBatteryObject.health = Battery.HEALTH_COLD;
                    break;
                case BatteryManager.BATTERY_HEALTH_DEAD:
                    mBatteryObject.health = Battery.HEALTH_DEAD;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                    mBatteryObject.health = Battery.HEALTH_OVERHEAT;
                    break;
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                    mBatteryObject.health = Battery.HEALTH_OVER_VOLTAGE;
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    mBatteryObject.health = Battery.HEALTH_UNSPECIFIED_FAILURE;
                    break;
                default:
                    mBatteryObject.health = Battery.HEALTH_UNKNOWN;
                    break;
            }
        }
        if (mFilters.get(Battery.FILTER_LEVEL))
            mBatteryObject.level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        if (mFilters.get(Battery.FILTER_MAX_LEVEL))
            mBatteryObject.max_level = status.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        // The broadcast gives tenths of a degree Celsius, e.g. 312 for 31.2.
        if (mFilters.get(Battery.FILTER_TEMPERATURE))
            mBatteryObject.temperature = status.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0;
        if (mFilters.get(Battery.FILTER_VOLTAGE))
            mBatteryObject.voltage = status.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
        if (mFilters.get(Battery.FILTER_TECHNOLOGY) && status.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY) != null)
            mBatteryObject.technology = status.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
        if (mFilters.get(Battery.FILTER_CHARGER)) {
            switch (status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)) {
                case BatteryManager.BATTERY_PLUGGED_AC:
                    mBatteryObject.charger.chargerType = Battery.Charger.CHARGER_PLUGGED_AC;
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    mBatteryObject.charger.chargerType = Battery.Charger.CHARGER_PLUGGED_USB;
                    break;
                case BatteryManager.BATTERY_PLUGGED_WIRELESS:
                    mBatteryObject.charger.chargerType = Battery.Charger.CHARGER_PLUGGED_WIRELESS;
                    break;
                default:
                    // Not plugged in.
                    mBatteryObject.charger.chargerType = "";
                    break;
            }
            switch (status.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)) {
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    mBatteryObject.charger.status = Battery.Charger.CHARGING_STATUS_CHARGING;
                    break;
                case BatteryManager.BATTERY_STATUS_DISCHARGING:
                    mBatteryObject.charger.status = Battery.Charger.CHARGING_STATUS_DISCHARGING;
                    break;
                case BatteryManager.BATTERY_STATUS_FULL:
                    mBatteryObject.charger.status = Battery.Charger.CHARGING_STATUS_FULL;
                    break;
                case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                    mBatteryObject.charger.status = Battery.Charger.CHARGING_STATUS_NOT_CHARGING;
                    break;
                default:
                    mBatteryObject.charger.status = Battery.Charger.CHARGING_STATUS_UNKNOWN;
                    break;
            }
        }
    }

    private class BatteryObserver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mListener != null)
                mListener.onDataAvailable(DAPBattery.this);
        }
    }

    private BatteryObserver mBatteryObserver = new BatteryObserver();
}
