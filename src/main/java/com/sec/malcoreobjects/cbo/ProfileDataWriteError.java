/*
 * An error callback of type ERR_PROFILE_DATA_WRITE_ERROR. It adds a public mProfileOutput field,
 * which the constructor leaves null; Gson omits null fields by default.
 */
package com.sec.malcoreobjects.cbo;

import com.google.gson.Gson;

public class ProfileDataWriteError extends CallBackObject {

	public String	mProfileOutput;

	public ProfileDataWriteError(String profileName, String configFileName, String msg) {
		// Call Super
		super(CallbackConstants.ERR_PROFILE_DATA_WRITE_ERROR, profileName, configFileName, msg);
	}

	// encode to JSON
	@Override
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
