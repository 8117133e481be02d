package com.sec.malcoreobjects.services;

import com.sec.malcoreobjects.cbo.CallBackObject;

/*
 * A callback interface used to notify of status updates
 */
public interface AnalyticStatusCallBack
{
	/**
	 * Status update from analytics
	 * @param handle The associated run handle
	 * @param statusObject The given status object
	 */
	public void onStatusUpdate(String handle, CallBackObject statusObject);
}
