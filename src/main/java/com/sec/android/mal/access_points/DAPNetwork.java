/*
 * Tracks whether the device has an active network and reports it as "connected", "connecting" or
 * "disconnected" in JSON. A broadcast receiver registered in init for connectivity changes
 * recomputes the state and notifies the listener. serializeData recomputes the state only when
 * isSync is true; otherwise it writes the last stored value. The receiver is registered regardless
 * of the "state" filter, which only controls whether the field is written.
 */
package com.sec.android.mal.access_points;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.JsonWriter;

import com.sec.malcoreobjects.dap.Network;

import java.io.IOException;

public class DAPNetwork extends DataAccessPoint {
    private Network mNetworkObject;

    public DAPNetwork() {
        mNetworkObject = new Network();
        mFilters.put("state", false);
    }

    @Override
    public boolean init(Context context, DataAccessPoint.DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        super.init(context, listener, instancesBound, instancesCount);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mNetworkObserver, filter);
        return true;
    }

    @Override
    public void reset() {
        // Unregisters before clearing the listener. Calling reset without a prior init makes
        // unregisterReceiver throw IllegalArgumentException.
        mContext.unregisterReceiver(mNetworkObserver);
        mListener = null;
    }

    @Override
    public void applyFilters() {

    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        if (isSync)
            updateState();

        synchronized (mNetworkObject) {
            mNetworkObject.timeStamp = getTimeStamp();
            try {
                if (writer != null) {
                    writer.beginObject().name("dap").value(mNetworkObject.dap).name("timeStamp").value(mNetworkObject.timeStamp);
                    if (mFilters.get("state"))
                        writer.name("state").value(mNetworkObject.state);
                    writer.endObject();
                }

                // The finally block below still runs, so each call counts one served instance when
                // instances are bound.
                return mNetworkObject.toJSON();

            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                if (mInstanceBound) {
                    mInstanceCount--;
                    if (mInstanceCount <= 0 && mListener != null)
                        mListener.onInstancesServed(this);
                }
            }
        }

        return null;
    }

    /**
     * Maps NetworkInfo to a string: connected gives "connected", connecting but not yet connected
     * gives "connecting", and anything else gives "disconnected". The lock keeps a serialization
     * from reading a half-updated state.
     */
    void updateState() {
        synchronized (mNetworkObject) {
            ConnectivityManager conMan = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMan.getActiveNetworkInfo();
            // No active network at all is reported as "disconnected".
            if (netInfo != null) {
                if (netInfo.isConnectedOrConnecting()) {
                    if (!netInfo.isConnected())
                        mNetworkObject.state = "connecting";
                    else
                        mNetworkObject.state = "connected";
                } else
                    mNetworkObject.state = "disconnected";
            } else
                mNetworkObject.state = "disconnected";
        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread; it still checks the
     * action before acting.
     */
    private class NetworkStateObserver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                updateState();
                if (mListener != null)
                    mListener.onDataAvailable(DAPNetwork.this);
            }
        }
    }

    /**
     * Created with the instance, so the same receiver object is registered in init and
     * unregistered in reset.
     */
    private NetworkStateObserver mNetworkObserver = new NetworkStateObserver();
}
