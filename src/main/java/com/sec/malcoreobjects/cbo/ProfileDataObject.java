/*
 * A progress callback of type PROFILE_DATA_OBJECT whose message slot carries the profile's
 * collected output text. Because Gson encodes the inherited fields, that output appears under the
 * mMsg key.
 */
package com.sec.malcoreobjects.cbo;

import com.google.gson.Gson;

public class ProfileDataObject extends CallBackObject {

	// Constructor
	public ProfileDataObject(String profileName, String configFileName, String profileOutput) {
		// Call Super
		super(CallbackConstants.PROFILE_DATA_OBJECT, profileName, configFileName, profileOutput);
	}

	// encode to JSON
	@Override
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
