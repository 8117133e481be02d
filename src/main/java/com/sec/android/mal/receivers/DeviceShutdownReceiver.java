/*
 * Records the time a shutdown broadcast arrives, stored as epoch milliseconds under the
 * shutdown-time key in the app's private preferences file.
 */
package com.sec.android.mal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sec.android.mal.utils.Constants;
import com.sec.android.mal.utils.Logger;

public class DeviceShutdownReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		Logger.d("Device shutting down");
		SharedPreferences prefs = context.getSharedPreferences(Constants.MAL_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		// put the time of shutdown into preferences
		prefsEdit.putLong(Constants.EXTRA_DEVICE_SHUTDOWN_TIME, System.currentTimeMillis());
		// commit writes to disk synchronously before returning, which matters because the device
		// is going down; apply would write asynchronously.
		prefsEdit.commit();
	}
}
