package com.sec.android.mal.example;

import com.sec.malcoreobjects.cbo.CallBackObject;
import com.sec.malcoreobjects.cbo.CallbackConstants;
import com.sec.malcoreobjects.dap.DAP;
import com.sec.malcoreobjects.dap.DAPFactory;
import com.sec.malcoreobjects.services.AnalyticDataCallBack;
import com.sec.malcoreobjects.services.AnalyticErrorCallBack;
import com.sec.malcoreobjects.services.AnalyticService;
import com.sec.malcoreobjects.services.AnalyticStatusCallBack;

import java.io.File;

/**
 * The client's part of the start: an AnalyticService that runs one profile and prints each
 * callback as it arrives.
 */
public class ExampleClient extends AnalyticService implements AnalyticDataCallBack, AnalyticStatusCallBack, AnalyticErrorCallBack {

	private String mProfileFile;
	private String mProfileName;
	private String mOutputPath;
	private volatile boolean mFinished = false;

	public void run(String profileFile, String profileName, String outputPath) {
		mProfileFile = profileFile;
		mProfileName = profileName;
		mOutputPath = outputPath;
		setupCallBacks(this, this, this);
		initAnalytics(new AnalyticsInitResults() {
			@Override
			public void onResults(boolean results) {
				System.out.println("analytics ready: " + results);
			}
		});
	}

	public boolean isFinished() {
		return mFinished;
	}

	public void stop() {
		uninitAnalytics();
		System.out.println("output: " + mOutputPath + (new File(mOutputPath).exists() ? "" : " (not written)"));
	}

	@Override
	public void onAnalyticReady() {
		startProfile(mProfileFile, mProfileName, mOutputPath);
	}

	@Override
	public void onAnalyticError() {
		System.out.println("error: MAL core not available");
		mFinished = true;
	}

	@Override
	public void profileEnqueued(String runHandle, String configurationFile, String profileName) {
		System.out.println("enqueued " + profileName + " from " + configurationFile + ", handle " + (runHandle == null ? null : runHandle.trim()));
	}

	@Override
	public void onStatusUpdate(String handle, CallBackObject statusObject) {
		System.out.println("status " + statusObject.getType() + ": " + statusObject.getMessage());
		if (statusObject.getType() == CallbackConstants.PROFILE_FINISHED)
			mFinished = true;
	}

	@Override
	public void onDataAvailable(String handle, String data) {
		String json = CallbackConstants.getCoreObject(CallbackConstants.PROFILE_DATA_OBJECT, data).getMessage();
		DAP dap = DAPFactory.getAccessPoint(json);
		System.out.println("data " + (dap == null ? "?" : dap.dap) + ": " + json);
	}

	@Override
	public void onError(String handle, CallBackObject error) {
		System.out.println("error " + error.getType() + ": " + error.getMessage());
		// These refuse the start before any session exists, so no completion follows.
		if (error.getType() == CallbackConstants.ERR_CLIENT_NOT_REGISTERED || error.getType() == CallbackConstants.ERR_PROFILE_ALREADY_ACTIVE)
			mFinished = true;
	}
}
