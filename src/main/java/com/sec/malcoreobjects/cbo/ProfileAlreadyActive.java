/*
 * An error callback tagged ERR_PROFILE_ALREADY_ACTIVE for a named profile and configuration file.
 * CallbackConstants.getCoreObject decodes its JSON for this code.
 */
package com.sec.malcoreobjects.cbo;

import com.google.gson.Gson;

public class ProfileAlreadyActive extends CallBackObject {

	public ProfileAlreadyActive(String profileName, String configFileName, String msg) {
		// Call Super
		super(CallbackConstants.ERR_PROFILE_ALREADY_ACTIVE, profileName, configFileName, msg);
	}

	// encode to JSON
	@Override
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
