/*
 * An error callback with type ERR_CLIENT_NOT_REGISTERED. The profile and configuration names are
 * always empty; only the message varies.
 */
package com.sec.malcoreobjects.cbo;

import com.google.gson.Gson;

public class ClientRegisterationError extends CallBackObject {

	public ClientRegisterationError(String msg) {
		// Call Super
		super(CallbackConstants.ERR_CLIENT_NOT_REGISTERED, "", "", msg);
	}

	// encode to JSON
	@Override
	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
