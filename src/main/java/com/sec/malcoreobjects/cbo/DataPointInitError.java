/*
 * An error callback of type ERR_DATA_POINT_INIT_ERROR for a given profile, configuration file and
 * message. Gson writes both its own and inherited fields.
 */
package com.sec.malcoreobjects.cbo;

import com.google.gson.Gson;

public class DataPointInitError extends CallBackObject {

	public DataPointInitError(String profileName, String configFileName, String msg) {
		// Call Super
		super(CallbackConstants.ERR_DATA_POINT_INIT_ERROR, profileName, configFileName, msg);
	}

	// encode to JSON
	@Override
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
