package com.sec.android.mal.access_points;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.JsonWriter;

import com.samsung.dct.sta.trafficstats.ITrafficStatsService;
import com.samsung.dct.sta.trafficstats.NetworkStatsInfo;
import com.sec.android.mal.utils.Logger;
import com.sec.malcoreobjects.dap.TrafficStats;

import java.io.IOException;

/**
 * Reports each package's mobile and Wi-Fi bytes, asked from the traffic statistics service
 * (ITrafficStatsService), which is bound by its interface name as action. Until the service is
 * connected the list is empty; the connection tells the listener.
 */
public class DAPTrafficStats extends DataAccessPoint {
    private TrafficStats mTrafficStatsObject = new TrafficStats();
    private volatile ITrafficStatsService mService = null;
    private boolean mBound = false;

    public DAPTrafficStats() {
        mFilters.put(TrafficStats.Stats.PACKAGE_NAME, false);
        mFilters.put(TrafficStats.Stats.MOBILE_TX_BYTES, false);
        mFilters.put(TrafficStats.Stats.MOBILE_RX_BYTES, false);
        mFilters.put(TrafficStats.Stats.WIFI_TX_BYTES, false);
        mFilters.put(TrafficStats.Stats.WIFI_RX_BYTES, false);
    }

    @Override
    public boolean init(Context context, DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        super.init(context, listener, instancesBound, instancesCount);
        Intent intent = new Intent(ITrafficStatsService.class.getName());
        ResolveInfo resolved = mContext.getPackageManager().resolveService(intent, 0);
        // Without the service there is nothing to report, and init fails.
        if (resolved == null) {
            Logger.e("Traffic stats service not found");
            return false;
        }
        intent.setComponent(new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name));
        mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        return mBound;
    }

    @Override
    public void reset() {
        if (mBound)
            mContext.unbindService(mConnection);
        mBound = false;
        mService = null;
        mListener = null;
    }

    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        synchronized (mTrafficStatsObject) {
            mTrafficStatsObject.timeStamp = getTimeStamp();
            try {
                updateState();
                if (writer != null) {
                    writer.beginObject().name("dap").value(mTrafficStatsObject.dap).name("timeStamp").value(mTrafficStatsObject.timeStamp);
                    writer.name(TrafficStats.Stats.NAME).beginArray();
                    for (TrafficStats.Stats stats : mTrafficStatsObject.stats) {
                        writer.beginObject();
                        if (mFilters.get(TrafficStats.Stats.PACKAGE_NAME))
                            writer.name(TrafficStats.Stats.PACKAGE_NAME).value(stats.package_name);
                        if (mFilters.get(TrafficStats.Stats.MOBILE_TX_BYTES))
                            writer.name(TrafficStats.Stats.MOBILE_TX_BYTES).value(stats.mobile_tx_bytes);
                        if (mFilters.get(TrafficStats.Stats.MOBILE_RX_BYTES))
                            writer.name(TrafficStats.Stats.MOBILE_RX_BYTES).value(stats.mobile_rx_bytes);
                        if (mFilters.get(TrafficStats.Stats.WIFI_TX_BYTES))
                            writer.name(TrafficStats.Stats.WIFI_TX_BYTES).value(stats.wifi_tx_bytes);
                        if (mFilters.get(TrafficStats.Stats.WIFI_RX_BYTES))
                            writer.name(TrafficStats.Stats.WIFI_RX_BYTES).value(stats.wifi_rx_bytes);
                        writer.endObject();
                    }
                    writer.endArray();
                    writer.endObject();
                }
                return mTrafficStatsObject.toJSON();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                countInstance();
            }
            return null;
        }
    }

    /**
     * One entry per package the service reports, with only the tracked fields filled.
     */
    private void updateState() {
        mTrafficStatsObject.stats.clear();
        ITrafficStatsService service = mService;
        if (service == null || !mFilters.containsValue(true))
            return;
        try {
            for (NetworkStatsInfo info : service.getTrafficInfo()) {
                TrafficStats.Stats stats = new TrafficStats.Stats();
                if (mFilters.get(TrafficStats.Stats.PACKAGE_NAME))
                    stats.package_name = info.getPackageName();
                if (mFilters.get(TrafficStats.Stats.MOBILE_TX_BYTES))
                    stats.mobile_tx_bytes = info.getPackageMobileTxBytes();
                if (mFilters.get(TrafficStats.Stats.MOBILE_RX_BYTES))
                    stats.mobile_rx_bytes = info.getPackageMobileRxBytes();
                if (mFilters.get(TrafficStats.Stats.WIFI_TX_BYTES))
                    stats.wifi_tx_bytes = info.getPackageWifiTxBytes();
                if (mFilters.get(TrafficStats.Stats.WIFI_RX_BYTES))
                    stats.wifi_rx_bytes = info.getPackageWifiRxBytes();
                mTrafficStatsObject.stats.add(stats);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mService = ITrafficStatsService.Stub.asInterface(binder);
            if (mListener != null)
                mListener.onDataAvailable(DAPTrafficStats.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };
}
