/*
 * Records package install and removal events as they arrive and reports them as JSON, together
 * with the current installed-package count. A receiver registered in init appends one entry per
 * enabled event kind to a shared list and notifies the listener. serializeData writes that list
 * and then clears it, so each event appears in one serialization only. The list and the count live
 * in mPackageObject, whose monitor guards both the appends and the serialization.
 */
package com.sec.android.mal.access_points;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.JsonWriter;

import com.sec.malcoreobjects.dap.PackageObject;

import java.io.IOException;

public class DAPPackageObserver extends DataAccessPoint {

    public DAPPackageObserver() {
        mFilters.put("added", false);
        mFilters.put("removed", false);
        mFilters.put("total_apps", false);
    }

    @Override
    public boolean init(Context context, DataAccessPoint.DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        super.init(context, listener, instancesBound, instancesCount);
        mPackageObserverReceiver = new PackageObserverReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        mContext.registerReceiver(mPackageObserverReceiver, filter);
        return true;
    }

    @Override
    public void reset() {
        mContext.unregisterReceiver(mPackageObserverReceiver);
        mPackageObject.stats.clear();
        mListener = null;
    }

    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        synchronized (mPackageObject) {

            mPackageObject.timeStamp = getTimeStamp();
            // Computed on every call, even when the total_apps filter is off.
            // GET_UNINSTALLED_PACKAGES also counts packages that were removed with their data
            // kept.
            mPackageObject.total_apps = mContext.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES).size();

            try {
                if (writer != null) {
                    writer.beginObject().name("dap").value("package").name("timeStamp").value(mPackageObject.timeStamp);

                    if (mFilters.get("total_apps"))
                        writer.name("total_apps").value(mPackageObject.total_apps);

                    // The stats array is written regardless of the added and removed filters.
                    // Those filters act in the receiver instead, deciding which events get
                    // recorded.
                    writer.name("stats").beginArray();
                    for (PackageObject.Stats stat : mPackageObject.stats) {
                        writer.beginObject().name("uid").value(stat.uid)
                                .name(PackageObject.Stats.PACKAGE_NAME).value(stat.package_name)
                                .name("action").value(stat.action)
                                .name("timestamp").value(stat.timestamp)
                                .endObject();
                    }
                    writer.endArray();

                    writer.endObject();
                }
                return mPackageObject.toJSON();

            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // Recorded events are cleared after every call, including one with a null writer
                // or a failed write. The next call therefore holds only events received after this
                // one.
                mPackageObject.stats.clear();

                if (mInstanceBound) {
                    mInstanceCount--;
                    if (mInstanceCount <= 0 && mListener != null)
                        mListener.onInstancesServed(this);
                }
            }
            return null;
        }
    }

    /**
     * Appends one entry stamped with the receive time. Entries are never merged, so an update that
     * broadcasts a removal and then an addition yields two entries.
     */
    private void updateStates(int uid, String package_name, boolean added) {
        synchronized (mPackageObject) {
            PackageObject.Stats stats = new PackageObject.Stats();
            stats.uid = uid;
            stats.timestamp = getTimeStamp();
            stats.package_name = package_name;
            if (added) {
                stats.action = "added";
            } else {
                stats.action = "removed";
            }
            mPackageObject.stats.add(stats);
        }
    }

    private class PackageObserverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getData is the package: URI, so its scheme-specific part is the package name; for
            // example, package:com.example.app gives com.example.app.
            String pkg = intent.getData().getSchemeSpecificPart();
            int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
            // Broadcasts without EXTRA_UID fall back to -1 and are ignored entirely, with no
            // notification.
            if (uid != -1) {
                if (intent.getAction().compareTo(Intent.ACTION_PACKAGE_ADDED) == 0 && mFilters.get("added")) {
                    updateStates(uid, pkg, true);
                } else if (intent.getAction().compareTo(Intent.ACTION_PACKAGE_REMOVED) == 0 && mFilters.get("removed")) {
                    updateStates(uid, pkg, false);
                }
                // The listener is told even when the event kind's filter is off and nothing was
                // recorded.
                if (mListener != null) {
                    // notify listener
                    mListener.onDataAvailable(DAPPackageObserver.this);
                }
            }
        }
    }

    /**
     * Initialised at construction, so reset and serializeData find it non-null even before init.
     */
    private PackageObject mPackageObject = new PackageObject();
    /**
     * Created fresh in each init; reset unregisters whichever one is current.
     */
    private PackageObserverReceiver mPackageObserverReceiver = null;
}
