package com.sec.android.mal.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.sec.android.mal.MalCoreService;
import com.sec.android.mal.utils.Constants;
import com.sec.android.mal.utils.Logger;

/**
 * Records the wall-clock time of boot under the sibling key of the shutdown time, then starts the
 * core service with its start action.
 */
public class DeviceBootReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		Logger.d("Device booted");
		SharedPreferences prefs = context.getSharedPreferences(Constants.MAL_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEdit = prefs.edit();
		prefsEdit.putLong(Constants.EXTRA_BOOT_TIME, System.currentTimeMillis());
		prefsEdit.commit();
		Intent start = new Intent(Constants.MAL_ACTION_SERVICE_DEFAULT_STARTUP);
		start.setClass(context, MalCoreService.class);
		context.startService(start);
	}
}
