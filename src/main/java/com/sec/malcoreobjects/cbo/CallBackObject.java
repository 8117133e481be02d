/*
 * The base for callback messages: a numeric type code from CallbackConstants, a message, a profile
 * name and a configuration file name, all set once by the constructor. Each subclass supplies its
 * own JSON encoding.
 */
package com.sec.malcoreobjects.cbo;

public abstract class CallBackObject {

	protected int		mWhat;
	protected String	mMsg;
	protected String	mProfileName;
	protected String	mConfigurationFile;

	public CallBackObject(int what, String profileName, String configFileName, String msg) {
		mWhat = what;
		mMsg = msg;
		mProfileName = profileName;
		mConfigurationFile = configFileName;
	}

	public int getType() {
		return mWhat;
	}

	public String getMessage() {
		return mMsg;
	}

	public String getProfileName() {
		return mProfileName;
	}

	public String getConfiguration() {
		return mConfigurationFile;
	}

	// Abstract method to convert to JSON
	abstract public String toJson();

}
