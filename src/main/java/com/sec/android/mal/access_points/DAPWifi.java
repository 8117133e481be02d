package com.sec.android.mal.access_points;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.JsonWriter;

import com.sec.android.mal.utils.Logger;
import com.sec.malcoreobjects.dap.WiFi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reports the Wi-Fi state, the signal strength of the current connection and the configured
 * networks, all read from WifiManager.
 */
public class DAPWifi extends DataAccessPoint {
    private WiFi mWifiObject = new WiFi();

    public DAPWifi() {
        mFilters.put(WiFi.State.NAME, false);
        mFilters.put(WiFi.RSSI_STRENGTH, false);
        mFilters.put(WiFi.ConfiguredNetwork.CONFIGURED_NETWORKS, false);
    }

    @Override
    public boolean init(Context context, DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        super.init(context, listener, instancesBound, instancesCount);
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mWifiObserver, filter);
        Logger.d("Wifi DAP initialized");
        return true;
    }

    @Override
    public void reset() {
        mContext.unregisterReceiver(mWifiObserver);
        mListener = null;
    }

    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        synchronized (mWifiObject) {
            mWifiObject.timeStamp = getTimeStamp();
            try {
                // Read fresh on every call; the broadcasts only tell the listener.
                updateState();
                if (writer != null) {
                    writer.beginObject().name("dap").value(mWifiObject.dap).name("timeStamp").value(mWifiObject.timeStamp);
                    if (mFilters.get(WiFi.State.NAME))
                        writer.name(WiFi.State.NAME).value(mWifiObject.state);
                    if (mFilters.get(WiFi.RSSI_STRENGTH))
                        writer.name(WiFi.RSSI_STRENGTH).value(mWifiObject.rssiStrength);
                    if (mFilters.get(WiFi.ConfiguredNetwork.CONFIGURED_NETWORKS)) {
                        writer.name(WiFi.ConfiguredNetwork.CONFIGURED_NETWORKS).beginArray();
                        for (WiFi.ConfiguredNetwork network : mWifiObject.configuredNetworks) {
                            writer.beginObject()
                                    .name(WiFi.ConfiguredNetwork.SSID).value(network.ssid)
                                    .name(WiFi.ConfiguredNetwork.BSSID).value(network.bssid)
                                    .name(WiFi.ConfiguredNetwork.NETWORK_ID).value(network.networkId)
                                    .name(WiFi.ConfiguredNetwork.PRIORITY).value(network.priority)
                                    .name(WiFi.ConfiguredNetwork.PRE_SHARED_KEY).value(network.preSharedKey)
                                    .name(WiFi.ConfiguredNetwork.STATUS).value(network.status);
                            writer.name(WiFi.ConfiguredNetwork.WEPKEYS).beginArray();
                            for (WiFi.ConfiguredNetwork.WepKeys key : network.wepKeys)
                                writer.beginObject().name(WiFi.ConfiguredNetwork.WepKeys.KEY).value(key.key).endObject();
                            writer.endArray().endObject();
                        }
                        writer.endArray();
                    }
                    writer.endObject();
                }
                return mWifiObject.toJSON();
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
    private void updateState() {
        WifiManager wifiManager = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (mFilters.get(WiFi.State.NAME)) {
            switch (wifiManager.getWifiState()) {
                case WifiManager.WIFI_STATE_ENABLING:
                    mWifiObject.state = WiFi.State.ENABLING;
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    mWifiObject.state = WiFi.State.ENABLED;
                    break;
                case WifiManager.WIFI_STATE_DISABLING:
                    mWifiObject.state = WiFi.State.DISABLING;
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    mWifiObject.state = WiFi.State.DISABLED;
                    break;
                default:
                    mWifiObject.state = WiFi.State.UNKNOWN;
                    break;
            }
        }
        if (mFilters.get(WiFi.RSSI_STRENGTH)) {
            WifiInfo info = wifiManager.getConnectionInfo();
            mWifiObject.rssiStrength = (info != null) ? info.getRssi() : 0;
        }
        mWifiObject.configuredNetworks.clear();
        if (mFilters.get(WiFi.ConfiguredNetwork.CONFIGURED_NETWORKS)) {
            List<WifiConfiguration> configurations = wifiManager.getConfiguredNetworks();
            if (configurations != null) {
                for (WifiConfiguration configuration : configurations) {
                    WiFi.ConfiguredNetwork network = new WiFi.ConfiguredNetwork();
                    network.ssid = configuration.SSID;
                    network.bssid = configuration.BSSID;
                    network.networkId = configuration.networkId;
                    network.priority = configuration.priority;
                    network.preSharedKey = configuration.preSharedKey;
                    switch (configuration.status) {
                        case WifiConfiguration.Status.CURRENT:
                            network.status = WiFi.ConfiguredNetwork.STATUS_CURRENT;
                            break;
                        case WifiConfiguration.Status.DISABLED:
                            network.status = WiFi.ConfiguredNetwork.STATUS_DISABLED;
                            break;
                        default:
                            network.status = WiFi.ConfiguredNetwork.STATUS_ENABLED;
                            break;
                    }
                    // Empty key slots are left out.
                    ArrayList<WiFi.ConfiguredNetwork.WepKeys> keys = new ArrayList<WiFi.ConfiguredNetwork.WepKeys>();
                    for (String key : configuration.wepKeys) {
                        if (key != null) {
                            WiFi.ConfiguredNetwork.WepKeys wepKey = new WiFi.ConfiguredNetwork.WepKeys();
                            wepKey.key = key;
                            keys.add(wepKey);
                        }
                    }
                    network.wepKeys = keys.toArray(new WiFi.ConfiguredNetwork.WepKeys[0]);
                    mWifiObject.configuredNetworks.add(network);
                }
            }
        }
    }

    private class WifiStateObserver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mListener != null)
                mListener.onDataAvailable(DAPWifi.this);
        }
    }

    private WifiStateObserver mWifiObserver = new WifiStateObserver();
}
