package com.sec.malcoreobjects.services;

/**
 * A call back interface used to notify of data ready
 *
 */
public interface AnalyticDataCallBack
{
	/**
	 * Data and or file ready callback
	 * @param handle The given run handle
	 * @param data The JSON data string
	 */
	public void onDataAvailable(String handle, String data);
}
