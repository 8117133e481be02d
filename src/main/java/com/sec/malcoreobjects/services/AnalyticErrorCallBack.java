package com.sec.malcoreobjects.services;

import com.sec.malcoreobjects.cbo.CallBackObject;

/**
 * A callback interface used to notify of errors enqueued to run
 *
 */
public interface AnalyticErrorCallBack 
{
	/**
	 * Error occurred during Analytics at runtime
	 * @param handle The handle associated with error
	 * @param error The error object
	 */
	public void onError(String handle, CallBackObject error);
}
