package com.samsung.dct.sta.trafficstats;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the traffic statistics service of another app, which ITrafficStatsService talks to
 * and which cannot be had here. It samples the platform's per-uid byte counters
 * (android.net.TrafficStats) at each request and at each connectivity change, and books what each
 * uid sent and received since the previous sample to the network that was active meanwhile, Wi-Fi
 * or mobile. Counting starts when the service is created.
 */
public class TrafficStatsService extends Service {
    /** uid -> {tx, rx} at the previous sample */
    private final HashMap<Integer, long[]> mLastSample = new HashMap<Integer, long[]>();
    /** uid -> {mobile tx, mobile rx, wifi tx, wifi rx} */
    private final HashMap<Integer, long[]> mTraffic = new HashMap<Integer, long[]>();
    /** network type active since the previous sample, -1 for none */
    private int mNetworkType = -1;

    private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sample();
        }
    };

    private final ITrafficStatsService.Stub mBinder = new ITrafficStatsService.Stub() {
        @Override
        public List<NetworkStatsInfo> getTrafficInfo() {
            sample();
            List<NetworkStatsInfo> result = new ArrayList<NetworkStatsInfo>();
            synchronized (mTraffic) {
                for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
                    long[] traffic = mTraffic.get(app.uid);
                    if (traffic == null)
                        continue;
                    NetworkStatsInfo info = new NetworkStatsInfo();
                    info.setPackageName(app.packageName);
                    info.setPackageMobileTxBytes(traffic[0]);
                    info.setPackageMobileRxBytes(traffic[1]);
                    info.setPackageWifiTxBytes(traffic[2]);
                    info.setPackageWifiRxBytes(traffic[3]);
                    result.add(info);
                }
            }
            return result;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        sample();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mConnectivityReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void sample() {
        synchronized (mTraffic) {
            int offset = (mNetworkType == ConnectivityManager.TYPE_MOBILE) ? 0 : (mNetworkType == ConnectivityManager.TYPE_WIFI) ? 2 : -1;
            for (ApplicationInfo app : getPackageManager().getInstalledApplications(0)) {
                long tx = TrafficStats.getUidTxBytes(app.uid);
                long rx = TrafficStats.getUidRxBytes(app.uid);
                if (tx == TrafficStats.UNSUPPORTED || rx == TrafficStats.UNSUPPORTED)
                    continue;
                // Apps sharing a uid share its counters; the second sees no growth.
                long[] last = mLastSample.put(app.uid, new long[]{tx, rx});
                if (last != null && offset >= 0) {
                    long[] traffic = mTraffic.get(app.uid);
                    if (traffic == null) {
                        traffic = new long[4];
                        mTraffic.put(app.uid, traffic);
                    }
                    traffic[offset] += tx - last[0];
                    traffic[offset + 1] += rx - last[1];
                }
            }
            NetworkInfo active = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            mNetworkType = (active != null && active.isConnected()) ? active.getType() : -1;
        }
    }
}
