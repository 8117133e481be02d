/*
 * A progress callback of type PROFILING_STARTED for a profile and configuration file. Gson encodes
 * the type, message and both names as JSON.
 */
package com.sec.malcoreobjects.cbo;

import com.google.gson.Gson;

public class ProfilingStarted extends CallBackObject {

	public ProfilingStarted(String profileName, String configFileName, String msg) {
		// Call Super
		super(CallbackConstants.PROFILING_STARTED, profileName, configFileName, msg);
	}

	// encode to JSON
	@Override
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
