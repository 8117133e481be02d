/*
 * An error callback of type ERR_PROFILE_START_ERROR for a given profile and configuration file.
 * toJson emits every inherited field through Gson.
 */
package com.sec.malcoreobjects.cbo;

import com.google.gson.Gson;

public class ProfileStartError extends CallBackObject {

	public ProfileStartError(String profileName, String configFileName, String msg) {
		// Call Super
		super(CallbackConstants.ERR_PROFILE_START_ERROR, profileName, configFileName, msg);
	}

	// encode to JSON
	@Override
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
