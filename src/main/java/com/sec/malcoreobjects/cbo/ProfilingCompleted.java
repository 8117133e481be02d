/*
 * A callback of type PROFILE_FINISHED whose message slot holds the profile statistics text passed
 * in. Gson serializes that text under mMsg along with the names.
 */
package com.sec.malcoreobjects.cbo;

import com.google.gson.Gson;

public class ProfilingCompleted extends CallBackObject {

	// Constructor
	public ProfilingCompleted(String profileName, String configFileName, String profileStatistics) {
		// Call Super
		super(CallbackConstants.PROFILE_FINISHED, profileName, configFileName, profileStatistics);
	}

	// encode to JSON
	@Override
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
