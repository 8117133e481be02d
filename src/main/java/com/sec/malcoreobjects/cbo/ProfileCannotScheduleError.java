/*
 * An error callback tagged ERR_PROFILE_CANNOT_SCHEDULE for a named profile and configuration file.
 * Its toJson output decodes back through CallbackConstants.getCoreObject.
 */
package com.sec.malcoreobjects.cbo;

import com.google.gson.Gson;

public class ProfileCannotScheduleError extends CallBackObject {

	public ProfileCannotScheduleError(String profileName, String configFileName, String msg) {
		// Call Super
		super(CallbackConstants.ERR_PROFILE_CANNOT_SCHEDULE, profileName, configFileName, msg);
	}

	// encode to JSON
	@Override
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
