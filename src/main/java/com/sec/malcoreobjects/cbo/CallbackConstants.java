/*
 * Defines the numeric callback type codes: positive for progress events, negative for errors, and
 * zero for no error. It also turns a code plus its JSON text back into the matching CallBackObject
 * subclass. Each nonzero code maps to exactly one subclass, so the value from getType together
 * with that object's toJson output is enough to rebuild an object of the same class.
 */
package com.sec.malcoreobjects.cbo;

import com.google.gson.Gson;

public class CallbackConstants {

	/**
	 * Message Types
	 */
	static final public int		PROFILE_DATA_OBJECT				= 1;
	static final public int		PROFILE_FINISHED					= 2;
	static final public int		PROFILING_STARTED					= 3;

	/**
	 * Profile Error Message Types
	 */
	static final public int		ERR_CLIENT_NOT_REGISTERED				= -1;
	static final public int		ERR_PROFILE_START_ERROR				= -2;
	static final public int		ERR_PROFILE_DATA_WRITE_ERROR		= -3;
	static final public int		ERR_PROFILE_ALREADY_ACTIVE			= -4;
	static final public int		ERR_PROFILE_CANNOT_SCHEDULE			= -5;
	static final public int		ERR_DATA_POINT_INIT_ERROR			= -6;
	static final public int		ERR_NO							= 0;

	/**
	 * The subclasses have no no-arg constructor, so Gson fills their fields straight from the
	 * JSON. mWhat therefore comes from the text, not from the class chosen here. A code with no
	 * case, including ERR_NO, returns null.
	 */
	public static final CallBackObject getCoreObject(int what, String json) {

		Gson gson = new Gson();
		CallBackObject result = null;

		switch (what) {

		// unknown command type
		default:
			break;

		//////////////////////////
		// Profile Data
		//////////////////////////
		case PROFILE_DATA_OBJECT:
			result = gson.fromJson(json, ProfileDataObject.class);
			break;

		//////////////////////////
		// Profiling Finished
		//////////////////////////
		case PROFILE_FINISHED:
		  	result = gson.fromJson(json, ProfilingCompleted.class);
		  	break;

		//////////////////////////
		// Profiling Started
		//////////////////////////
		case PROFILING_STARTED:
			result = gson.fromJson(json, ProfilingStarted.class);
			break;

		//////////////////////////
		// Client Registeration Error
		//////////////////////////
		case ERR_CLIENT_NOT_REGISTERED:
			result = gson.fromJson(json, ClientRegisterationError.class);
			break;

		//////////////////////////
		// Profile Start Error
		//////////////////////////
		case ERR_PROFILE_START_ERROR:
			result = gson.fromJson(json, ProfileStartError.class);
			break;

		//////////////////////////
		// Write Data Error
		//////////////////////////
		case ERR_PROFILE_DATA_WRITE_ERROR:
			result = gson.fromJson(json, ProfileDataWriteError.class);
			break;

		//////////////////////////
		// Profile Already Active
		//////////////////////////
		case ERR_PROFILE_ALREADY_ACTIVE:
			result = gson.fromJson(json, ProfileAlreadyActive.class);
			break;

		//////////////////////////
		// Profile Cannot Schedule
		//////////////////////////
		case ERR_PROFILE_CANNOT_SCHEDULE:
			result = gson.fromJson(json, ProfileCannotScheduleError.class);
			break;

		//////////////////////////
		// ERR_DATA_POINT_INIT_ERROR
		//////////////////////////
		case ERR_DATA_POINT_INIT_ERROR:
			result = gson.fromJson(json, DataPointInitError.class);
			break;
		}
		return result;
	}

}
