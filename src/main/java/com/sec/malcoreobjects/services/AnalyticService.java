package com.sec.malcoreobjects.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.sec.android.mal.IMALCallback;
import com.sec.android.mal.IMALCoreAPI;
import com.sec.malcoreobjects.cbo.CallbackConstants;

/**
 * This class acts as an abstract service class that aimed to assist in integration with the MAL Analytics core
 *
 */
public abstract class AnalyticService extends Service 
{
	/**
	 * A call back interface used to notify when the service is ready to be used
	 *
	 */
	public interface AnalyticsInitResults
	{
		/**
		 * The callback response
		 * @param results success/fail of Analytic initiation
		 */
		public void onResults(boolean results);
	}
	
	
	/**
	 * The tag used in logs by the Analytic service, should be used by derived classes for consistency
	 */
	public static final String TAG = "Analytics";
	
	
	/**
	 * The intent action used to launch the core service
	 */
	private static final String MAL_CORE_START = "com.sec.android.mal.coreservice.start";
	
	
	/**
	 * Used to group the call back objects together
	 *
	 */
	private static class CallBackPayload
	{
		public AnalyticDataCallBack mDataCallBack = null;
		public AnalyticStatusCallBack mStatusCallBack = null; 
		public AnalyticErrorCallBack mErrorCallBack = null;
	}
	
		
	// ------------------------------------------------------------------------
	// Variables
	private CallBackPayload mCallBacks = null;
	private final IBinder mBinder = new AnalyticsServiceBinder();
	private AnalyticServiceHandler mAsynHandler = null;
	
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mMalAPI = null;
			malCoreDisconnected();
		}
		
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{			
			mMalAPI = IMALCoreAPI.Stub.asInterface(service);
			malCoreConnected();			
		}
	};
	
	private IMALCoreAPI mMalAPI = null;
	private boolean mAnalyticInitiazed = false;
	private boolean mBound = false;
	private Binder mMALToken = new Binder();
	private AnalyticsInitResults mResults = null;
	
	
	/**
	 * Class used to group information for callback calling
	 *
	 */
	private static class CallbackObjectHelper
	{
		public int mWhat;
		public String mHandle;
		public String mData;
		
		
		/**
		 * Default constructor used to assign what data is being sent, its handle, and the actual generic data
		 * @param what What type of callback object is to be sent
		 * @param handle The run handle the data belongs to
		 * @param jsonString The raw JSON string data of the object
		 */
		public CallbackObjectHelper(int what, String handle, String jsonString)
		{
			mWhat = what;
			mHandle = handle;
			mData = jsonString;
		}
	}
	
	
	/**
	 * Handler used for asynchronous call back calls
	 *
	 */
	@SuppressLint("HandlerLeak")
	private class AnalyticServiceHandler extends Handler
	{
		public static final int MSG_MAL_STATUS = 0x03;
		public static final int MSG_MAL_DATA = 0x04;
		public static final int MSG_MAL_ERROR = 0x05;
		
		
		public AnalyticServiceHandler(Context context, Looper looper)
		{
			super(looper);
		}
								
		
		@Override
		public void handleMessage(Message msg)
		{
			CallbackObjectHelper cob;
			// Read once, as uninitAnalytics or a disconnect may clear it meanwhile.
			CallBackPayload callBacks = mCallBacks;
			
			switch (msg.what)
			{
				case MSG_MAL_STATUS:
				{
					if (callBacks != null)
					{
						if (callBacks.mStatusCallBack != null)
						{
							cob = (CallbackObjectHelper)msg.obj;
							callBacks.mStatusCallBack.onStatusUpdate(cob.mHandle, CallbackConstants.getCoreObject(cob.mWhat, cob.mData));
						}
					}
				}
				break;
				case MSG_MAL_DATA:
				{
					if (callBacks != null)
					{
						if (callBacks.mDataCallBack != null)
						{
							cob = (CallbackObjectHelper)msg.obj;
							callBacks.mDataCallBack.onDataAvailable(cob.mHandle, cob.mData);
						}
					}					
				}
				break;
				case MSG_MAL_ERROR:
				{
					if (callBacks != null)
					{
						if (callBacks.mErrorCallBack != null)
						{
							cob = (CallbackObjectHelper)msg.obj;
							callBacks.mErrorCallBack.onError(cob.mHandle, CallbackConstants.getCoreObject(cob.mWhat, cob.mData));
						}
					}					
				}
				break;
				default:
					super.handleMessage(msg);
				break;
			}
		}
	}
	
	
	/**
	 * The binder object used to connect to the service
	 */
	public class AnalyticsServiceBinder extends Binder
	{
		/**
		 * get the Analytic service for interaction
		 * @return The Analytic service
		 */
		public AnalyticService getService()
		{
			return AnalyticService.this;
		}
	}
	
	
	// ------------------------------------------------------------------------
	// Override methods
	
	@Override
	public IBinder onBind(Intent intent) 
	{	
		return mBinder;
	}
	
		
	@Override
	public void onCreate()
	{
		super.onCreate();

		// Preload mal
		Intent loader = new Intent(MAL_CORE_START);
		// Nothing is started when no service answers MAL_CORE_START.
		ResolveInfo resolved = getPackageManager().resolveService(loader, 1);
		if (resolved != null)
		{
			loader.setComponent(new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name));
			// The intent gets an explicit component because implicit service intents are rejected on
			// newer Android releases.
			startService(loader);
		}
																		
		// Init threading
		HandlerThread handlerThread = new HandlerThread(AnalyticService.class.getName());
		handlerThread.start();
					
		// Every client callback runs on this background looper, never on the binder thread or the
		// main thread.
		mAsynHandler = new AnalyticServiceHandler(this, handlerThread.getLooper());		
	}
		
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();		
		// The looper is stopped first, so any callbacks still queued are dropped and never
		// delivered.
		mAsynHandler.getLooper().quit();
		// Only a bind still held is released; unbindService throws IllegalArgumentException when
		// not bound, for example after uninitAnalytics or when initAnalytics was never called.
		if (mBound)
			unbindService(mServiceConnection);		
		Log.d(TAG, "AnalyticService::onDestroy");
	}
	
	
	// ------------------------------------------------------------------------
	// Helpers
	
	/**
	 * Used to inform children that the mal core is connected
	 */
	private void malCoreConnected()
	{
		Log.d(TAG, "AnalyticService::mal connected");
				
		if (mMalAPI != null)
		{				
			try 
			{				
				Log.d(TAG, "Registering client with MAL");
				// mMALToken is the Binder that identifies this client to the core; the same object
				// must be passed on every later call.
				if (mMalAPI.register(mMALToken) == true)
				{									
					onAnalyticReady();
					if (mResults != null)
					{
						mResults.onResults(true);
					}
				}
				else
				{
					onAnalyticError();
					if (mResults != null)
					{
						mResults.onResults(false);
					}
				}
			} 
			catch (RemoteException e) 
			{
				Log.e(TAG, "Unable to register with AnalyticService");
				e.printStackTrace();
				onAnalyticError();
				if (mResults != null)
				{
					mResults.onResults(false);
				}
			}
		}								
	}
	
	
	/**
	 * Used to inform children that the mal core is disconnected
	 */
	private void malCoreDisconnected()
	{							
		Log.d(TAG, "AnalyticService::mal disconnected");
		sendConnectionError();		
	}
		
	
	/**
	 * Used to notify of abandoned connection with the Analytic core
	 */
	private void sendConnectionError()
	{
		Log.e(TAG, "Lost connection with Analytics core");
		// Callbacks are dropped on disconnect; the handler then silently ignores late messages,
		// and the profile calls refuse until setupCallBacks sets them up again.
		mCallBacks = null;				
		mAnalyticInitiazed = false;
		onAnalyticError();		
	}
	
		
	// ------------------------------------------------------------------------
	// Callbacks
	
	/**
	 * Called once the core service has been successfully initiated
	 */
	public abstract void onAnalyticReady();
		
	
	/**
	 * Called when an error occurs during initiation or registration
	 */
	public abstract void onAnalyticError();
	

	/**
	 * Called once a new procedure is placed on the queue
	 * @param runHandle 
	 * @param configurationFile
	 * @param profileName
	 */
	public abstract void profileEnqueued(String runHandle, String configurationFile, String profileName);
	
	
	// ------------------------------------------------------------------------
	// Methods	
	
	/**
	 * Used to setup the call backs for the object, Must be done prior to connect
	 * @param dataCallBack The given data call back, can be null
	 * @param statusCallBack The given status call back, can be null
	 * @param errorCallBack The given error call back, can be null
	 * @return True always
	 */	
	public boolean setupCallBacks(AnalyticDataCallBack dataCallBack, AnalyticStatusCallBack statusCallBack, AnalyticErrorCallBack errorCallBack)
	{
		Log.d(TAG, "AnalyticService::initAnalytics");
		// Only the first call takes effect; later calls keep the existing callbacks until
		// uninitAnalytics clears the flag.
		if (mAnalyticInitiazed == false)
		{
			mCallBacks = new CallBackPayload();
			mCallBacks.mDataCallBack = dataCallBack;
			mCallBacks.mErrorCallBack = errorCallBack;
			mCallBacks.mStatusCallBack = statusCallBack;
			mAnalyticInitiazed = true;
		}
		
		return true;
	}
	
	
	/**
	 * Used to connect with the MAL core, called once callback have been setup using
	 * @param callBack The call back used to notify of results
	 * @see #setupCallBacks(AnalyticDataCallBack, AnalyticStatusCallBack, AnalyticErrorCallBack)
	 * @return True if a call back was given and the core is found, false otherwise
	 */
	public boolean initAnalytics(AnalyticsInitResults callBack)
	{
		boolean stat = false;
		
		if (callBack != null)
		{			
			mResults = callBack;
			// When already connected, the result is reported right away on the calling thread, not
			// asynchronously.
			if (mMalAPI == null)
			{
				Intent loader = new Intent(MAL_CORE_START);
				ResolveInfo resolved = getPackageManager().resolveService(loader, 1);
				if (resolved != null)
				{
					loader.setComponent(new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name));
					
					// Returns true once the bind is requested; the real outcome arrives later through
					// mResults after registration.
					bindService(loader, mServiceConnection, BIND_AUTO_CREATE);
					mBound = true;
					stat = true;
				}
			}
			else
			{
				stat = true;
				mResults.onResults(true);
			}
		}
		
		return stat;
	}

	
	/**
	 * Used to uninitialize the MAL core
	 * @return True if successful, false otherwise
	 */
	public boolean uninitAnalytics()
	{
		boolean stat = false;
		
		if (mMalAPI != null)
		{		
			// The service connection's onServiceDisconnected is not invoked on a manual unbind, so
			// state is cleared here directly.
			mCallBacks = null;
			unbindService(mServiceConnection);
			mBound = false;
			mMalAPI = null;
			mAnalyticInitiazed = false;
			stat = true;
		}
		
		return stat;
	}
	
		
	/**
	 * Start the profile given the configuration and profile name
	 * @param cfgFolder 
	 * @param profileName
	 * @param outputFolder 
	 * @return true if enqueued successfuly, false otherwise
	 */
	public boolean startProfile(String cfgFolder, String profileName, String outputFolder)
	{
		boolean stat = false;
		
		if (mMalAPI != null && mAnalyticInitiazed == true)
		{		
			try 
			{
				// A core-side callback stub is handed over only when the matching client callback
				// exists, so the core never sends data that nobody would receive. mCallBacks is
				// set up whenever mAnalyticInitiazed is true.
				String runHandle = mMalAPI.startProfile(mMALToken, cfgFolder, profileName, outputFolder, mCallBacks.mStatusCallBack!=null?mMALStatusCallBack:null, mCallBacks.mErrorCallBack!=null?mMALErrorCallBack:null, mCallBacks.mDataCallBack!=null?mMALDataCallBack:null);				
				// Subclasses are told about the run handle synchronously, before this method
				// returns true.
				profileEnqueued(runHandle, cfgFolder, profileName);
				stat = true;
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
		
		return stat;
	}
			
	
	/**
	 * Stops the profile with the given run handle, if possible
	 * @param runHandle The profile's run handle
	 * @return True if the stop request was sent to the core, false otherwise
	 */
	public boolean stopProfile(String runHandle)
	{
		boolean stat = false;
		
		if (mMalAPI != null && mAnalyticInitiazed == true)
		{		
			try 
			{
				mMalAPI.stopProfile(mMALToken, runHandle);
				stat = true;
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
		
		return stat;
	}

	
	/**
	 * Used to determine if a profile is in the Analytics enQueue or currently running
	 * @param cfgFolder
	 * @param profileName
	 * @return The runHandle if in the enQueue, null otherwise
	 */
	public String isProfileActive(String cfgFolder, String profileName)
	{
		String runHandle = null;
		// Null means the profile is inactive, the core is not connected, or the remote call
		// failed.
		if (mMalAPI != null && mAnalyticInitiazed == true)
		{		
			try
			{
				runHandle = mMalAPI.isProfileActive(mMALToken, cfgFolder, profileName);
			} 
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		
		return runHandle;
	}
	

	// ------------------------------------------------------------------------
	// Call backs
	private IMALCallback.Stub mMALStatusCallBack = new IMALCallback.Stub()
	{
		@Override
		public void onResult(int what, String handle, String jsonString) throws RemoteException 
		{
			// Binder-thread callbacks are handed to the handler looper instead of running the
			// client code inline.
			mAsynHandler.obtainMessage(AnalyticServiceHandler.MSG_MAL_STATUS, new CallbackObjectHelper(what, handle, jsonString)).sendToTarget();
		}
	};
	
	
	private IMALCallback.Stub mMALErrorCallBack = new IMALCallback.Stub()
	{
		@Override
		public void onResult(int what, String handle, String jsonString) throws RemoteException
		{
			mAsynHandler.obtainMessage(AnalyticServiceHandler.MSG_MAL_ERROR, new CallbackObjectHelper(what, handle, jsonString)).sendToTarget();
		}
	};
	
	
	private IMALCallback.Stub mMALDataCallBack = new IMALCallback.Stub()
	{
		@Override
		public void onResult(int what, String handle, String jsonString) throws RemoteException 
		{			
			mAsynHandler.obtainMessage(AnalyticServiceHandler.MSG_MAL_DATA, new CallbackObjectHelper(what, handle, jsonString)).sendToTarget();			
		}
	};	
}
