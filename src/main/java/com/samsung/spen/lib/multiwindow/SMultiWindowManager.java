/*
 * Exposes the platform MultiWindowManager behind a device feature check, so callers on devices
 * without multi window get null or no effect instead of a failure. The constructor creates the
 * platform manager and sets supported only when the multi window system feature is present, and
 * every instance method checks that state first. The static isXxxSupport methods ask the
 * PackageManager directly and need no instance. Public style constants are turned into platform
 * flag bits by toMultiWindowStyleFlags before makeIntent or getRunningList is called. A drop
 * listener set by the caller is stored and reached only through the dragListener field.
 */
package com.samsung.spen.lib.multiwindow;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.sec.multiwindow.MWOnDragListener;
import android.sec.multiwindow.MultiWindowManager;
import android.util.Log;
import android.view.DragEvent;

import com.samsung.spensdk.multiwindow_applistener.SMultiWindowDropListener;

import java.util.List;

public class SMultiWindowManager {
    public static final String TAG = "SMultiWindowManager";
	/**
	 * Public style values that callers pass in; 3 is not defined and maps to flag 0.
	 */
	public static final int FREE_STYLE = 0;
	public static final int PINUP_STYLE = 1;
	public static final int FREE_AND_PINUP_STYLE = 2;
	public static final int SPLIT_ZONE_A = 4;
	public static final int SPLIT_ZONE_B = 5;

	private static String featureMultiWindow = "com.sec.feature.multiwindow";
	private static String featurePhone = "com.sec.feature.multiwindow.phone";
	private static String featureTablet = "com.sec.feature.multiwindow.tablet";
	
	/**
	 * Stays null when the device lacks the multi window feature.
	 */
	private MultiWindowManager multiWindowManager;
	private boolean supported = false;
	/**
	 * Written by setSMultiWindowDropListener and read by dragListener when a drop arrives.
	 */
	SMultiWindowDropListener dropListener = null; 
	
	public SMultiWindowManager(Context context) {
		
		if (!isMultiWindowSupport(context)) {
			Log.e(TAG, "This Model is not supported in MultiWindow.");
		} else {
			multiWindowManager = new MultiWindowManager(context);	
			supported = true;
		}
		
	}

	/**
	 * Return whether the device supports multi window feature.
	 *
	 * @return true if that is, false if not
	 */
	public static boolean isMultiWindowSupport(Context context) {
		boolean result = false;
		
		PackageManager packageManager = context.getPackageManager();

		// With no PackageManager the result stays false.
		if (packageManager != null) {
			result = packageManager.hasSystemFeature(featureMultiWindow);
		}
		
		return result;
	}

	/**
	 * Return whether the device supports multi window(split) feature.
	 *
	 * @return true if that is, false if not
	 */
	public static boolean isSplitMultiWindowSupport(Context context) {
		boolean result = false;
		
		PackageManager packageManager = context.getPackageManager();

		if (packageManager != null) {
			// Supported if either the phone or the tablet feature is present.
			boolean phone = packageManager.hasSystemFeature(featurePhone);
			boolean tablet = packageManager.hasSystemFeature(featureTablet);
			// Both features have already been queried, so the non-short-circuit OR only combines
			// the two results.
			result = phone | tablet;
		}
		
		return result;
	}

	/**
	 * Return whether the device supports multi window(free style) feature.
	 *
	 * @return true if that is, false if not
	 */
	public static boolean isFreeStyleMultiWindowSupport(Context context) {
		boolean result = false;
		
		PackageManager packageManager = context.getPackageManager();

		if (packageManager != null) {
			// Free style is reported only for the tablet feature; a device with only the phone
			// feature returns false here.
			result = packageManager.hasSystemFeature(featureTablet);
		}
		
		return result;
	}

	/**
	 * Retrieve a list of activities registered in {@link SMultiWindowManager}.
	 *
	 * @return A list of ActivityInfo, or null if this device is not a
	 *         MultiWindow supporting device.
	 */
	public List<ActivityInfo> getRegisteredMultiWindowAppList() {
		if (supported == false || multiWindowManager == null) {
			return null;
		}
		
		return multiWindowManager.getRegisteredList();
	}

	/**
	 * Create an intent that launches an activity registered in
	 * {@link SMultiWindowManager}.
	 *
	 * @param style
	 *            one of {@link #FREE_STYLE}, {@link #PINUP_STYLE},
	 *            {@link #FREE_AND_PINUP_STYLE}, {@link #SPLIT_ZONE_A} or
	 *            {@link #SPLIT_ZONE_B}.
	 * @param frame
	 *            initial size of running state.
	 * @return intent or null if this device is not a MultiWindow supporting
	 *         device.
	 */
	@SuppressWarnings("deprecation")
	public Intent makeMultiWindowAppIntent(int style, Rect frame) {
		if (supported == false) {
			return null;
		}
		
		int flag = toMultiWindowStyleFlags(style);
		// Relies on supported being true, which guarantees multiWindowManager was created in the
		// constructor.
		return multiWindowManager.makeIntent(flag, frame);
	}

	/**
	 * Retrieve a list of activities that are currently running in
	 * {@link SMultiWindowManager}.
	 *
	 * @param style
	 *            one of {@link #FREE_STYLE}, {@link #PINUP_STYLE},
	 *            {@link #FREE_AND_PINUP_STYLE}, {@link #SPLIT_ZONE_A} or
	 *            {@link #SPLIT_ZONE_B}.
	 * @return A list of RunningTaskInfo, or null if this device is not a
	 *         MultiWindow supporting device.
	 */
	@SuppressWarnings("deprecation")
	public List<ActivityManager.RunningTaskInfo> getRunningMultiWindowAppList(int style) {
		if (supported == false) {
			return null;
		}
		
		int flag = toMultiWindowStyleFlags(style);
		return multiWindowManager.getRunningList(flag);
	}

	@SuppressWarnings("deprecation")
	private int toMultiWindowStyleFlags(int style) {
		// A style that matches no branch returns 0, e.g. style 3 yields flag 0 and is passed on
		// unchanged.
		int flag = 0;
		if (style == FREE_STYLE) {
			flag = MultiWindowManager.FLAG_STYLE_FREE;
		} else if (style == PINUP_STYLE) {
			flag = MultiWindowManager.FLAG_STYLE_PINUP;
		} else if (style == FREE_AND_PINUP_STYLE) {
			// FREE_AND_PINUP_STYLE is the OR of both style bits, so a query covers windows of
			// either style.
			flag = MultiWindowManager.FLAG_STYLE_FREE | MultiWindowManager.FLAG_STYLE_PINUP;
		} else if (style == SPLIT_ZONE_A) {
			// Split zones keep the free style bit and add the zone bit, so SPLIT_ZONE_A and
			// SPLIT_ZONE_B differ only in the zone bit.
			flag = MultiWindowManager.FLAG_STYLE_FREE | MultiWindowManager.ZONE_A;
		}  else if (style == SPLIT_ZONE_B) {
			flag = MultiWindowManager.FLAG_STYLE_FREE | MultiWindowManager.ZONE_B;
		} 
		
		return flag;
	}
	
	/**
	 * Set a {@link SMultiWindowDropListener} to {@link SMultiWindowManager} of Samsung.
	 *
	 * @param listener is SMultiWindowDropListener instance.
	 */
	public void setSMultiWindowDropListener(SMultiWindowDropListener listener) {
		// On an unsupported device the listener is ignored, so dropListener stays null and no drop
		// is ever forwarded.
		if (supported == false)
			return;
		
		dropListener = listener;
		multiWindowManager.setOnDragListener(dragListener);
	}
	
	/**
	 * Forwards each drop to dropListener, and ignores it when the device is unsupported or no
	 * listener has been set.
	 */
	MWOnDragListener dragListener = new MWOnDragListener() {
		@Override
		public void onDrop(DragEvent event) {
			if (supported == true && dropListener != null)
				dropListener.onDrop(event);
		}
	};
}
