/*
 * Shared string keys: the preferences file name, the shutdown and boot time keys stored in that
 * file, and a service start action.
 */
package com.sec.android.mal.utils;

public class Constants {

	public static final String		MAL_SHARED_PREFS					= "MAL_preferences";

	// shared preferences constants
	public static final String		EXTRA_DEVICE_SHUTDOWN_TIME		= "shutdown_time";
	public static final String		EXTRA_BOOT_TIME								= "bootup_time";

	public static final String		MAL_ACTION_SERVICE_DEFAULT_STARTUP		= "com.sec.android.mal.coreservice.start";

}
