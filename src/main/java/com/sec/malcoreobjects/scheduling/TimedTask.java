package com.sec.malcoreobjects.scheduling;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import java.security.SecureRandom;
import java.util.Calendar;

/*
 * This is a class to hold a single timed task. 
 * 
 */
public class TimedTask {
	/**
	 * Callback for trigger notification
	 */
	public static interface Trigger
	{		
		/**
		 * Trigger callback that is executed once the Scheduled task is perormed
		 * @param task The task object to which the trigger belongs to
		 */
		public void onTriggered(TimedTask task);
	}
		
	
	/* Variables */
	private static final String EXTRA_TOKEN = TimedTask.class.getName() + ".token";
	/**
	 * Random per-instance token, echoed as an intent extra, so the receiver only reacts to alarms
	 * this exact instance scheduled, even when another instance shares the same name.
	 */
	private final long mToken = new SecureRandom().nextLong();
	private String mName = "";
	private Context mContext = null;
	private int mId = -1;
	private boolean mCancelled = false;
	private boolean mScheduled = false;
	private boolean mRepeating = false;
	private boolean mTriggered = false;
	private boolean mInitialized = false;
	private long mInterval = 0;
	private PendingIntent mPIntent = null;
	private AlarmReceiver mAlarmReceiver = new AlarmReceiver();
	private Object mSync = new Object();
	
	
	/**
	 * Callback pointer for trigger
	 */
	public Trigger mCallBack = null;
	
	
	/**
	 * Each task requires a context object, a unique name and a trigger
	 * @param name The unique name to give to this alarm
	 * @param callBack A call back object that implements the Trigger interface
	 * @see Trigger
	 */	
	public TimedTask(Context context, String name, Trigger callBack)
	{
		mName = name;		
		mCallBack = callBack;
		mContext = context;
		
		if (mName!=null)
		{
			// The hash of the name is used as the PendingIntent request code, so two tasks with
			// equal names share one PendingIntent slot and FLAG_UPDATE_CURRENT makes the newer
			// extras replace the older ones.
			mId = mName.hashCode();
		}
	}
		
	
	/**
	 * Set the task to be run at a given wall clock time
	 * @param time The absolute time in milliseconds at which the alarm should be triggered
	 * @return true if scheduled successfully, false if already scheduled, cancelled or the time has passed
	 */
	public boolean scheduleAt(long time)
	{		
		boolean stat = false;
		
		synchronized(mSync)
		{
			// Throws IllegalStateException before any state changes if the name is null or empty,
			// or the context or callback is missing.
			validate();
		
			// A task schedules once only: after a cancel, or while already scheduled, every
			// schedule call returns false.
			if (mCancelled == false && mScheduled == false)
			{
				Calendar now = Calendar.getInstance();
				Calendar schedTime = Calendar.getInstance();
				schedTime.setTimeInMillis(time);
				
				// A time equal to now still schedules; only a strictly past time is refused, and
				// then no state changes.
				if (now.after(schedTime) == false)
				{
					stat = true;
					mScheduled = true;
					// The receiver must be registered before the alarm is set, or an alarm that
					// fires at once would have no listener.
					init();
									
					// Up to API 18 set() is already exact; later releases may batch set(), so
					// setExact() keeps the requested time.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
					{
						getAlarmManager().set(AlarmManager.RTC_WAKEUP, schedTime.getTimeInMillis(), getOperation());				
					}
					else
					{
						getAlarmManager().setExact(AlarmManager.RTC_WAKEUP, schedTime.getTimeInMillis(), getOperation());
					}
				}
			}
		}
				
		return stat;
	}
	
	/**
	 * Schedule the task to be run after a certain number of milliseconds
	 * @param delay amount of time in milliseconds after which to call the task
	 * @return true if scheduled successfully
	 */
	public boolean scheduleAfter(long delay)
	{
		boolean stat = true;
		
		synchronized(mSync)
		{
			validate();
			
			if (mCancelled == false && mScheduled == false)
			{
				mScheduled = true;
				init();
							
				// Relative delay becomes an absolute elapsed-realtime deadline, e.g. 5000 ms at
				// uptime 120000 gives 125000. Deep sleep does not shift it.
				delay += SystemClock.elapsedRealtime();
				
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay, getOperation());				
				}
				else
				{
					getAlarmManager().setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay, getOperation());
				}
			}
			else
			{
				stat = false;
			}
		}
		
		return stat;
	}
		
	
	/**
	 * Schedule the task to be run after a delay and regularly thereafter
	 * @param delay amount of time in milliseconds after which to wait before the call
	 * @param repeat amount of time in milliseconds between subsequent calls 
	 * @return true if successfully scheduled
	 */
	public boolean scheduleRepeating(long delay, long repeat)
	{
		boolean stat = true;
		
		synchronized(mSync)
		{
			validate();
			
			if (mCancelled == false && mScheduled == false)
			{
				mRepeating = true;
				// The interval is stored for the receiver, which sets each next alarm itself after
				// the callback runs; the first alarm uses only delay.
				mInterval = repeat;
				mScheduled = true;
				init();
							
				delay += SystemClock.elapsedRealtime();
				
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay, getOperation());				
				}
				else
				{
					getAlarmManager().setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, delay, getOperation());
				}
			}
			else
			{
				stat = false;
			}
		}
		
		return stat;
	}
	
	
	/**
	 * Cancel the task, this could be called prior to it been triggered
	 * @return true if it was successfully cancelled, false if it has already been triggered or it has been previously cancelled
	 */
	public boolean cancel()
	{
		boolean stat = true;
		
		synchronized(mSync)
		{
			// Refused when never scheduled, already cancelled (mScheduled is then false), or a
			// one-shot alarm has already fired and uninit ran.
			if (mScheduled == false || mInitialized == false || (mRepeating==false && mTriggered == true) )
			{
				stat = false;
			}
			else
			{			
				// mCancelled stays true for good, so this instance can never be scheduled again.
				mCancelled = true;
				mScheduled = false;
				getAlarmManager().cancel(mPIntent);
				uninit();
			}
		}
		
		return stat;
	}
	
	
	/**
	 * Provide the name of the task as entered during instantiation
	 * @return The assigned name to the task
	 */
	public String getName()
	{
		return mName;
	}
	
	
	/**
	 * Used internally to get the AlarmManager service
	 * @return the AlarmManager Instance
	 */
	private AlarmManager getAlarmManager()
	{
		return (AlarmManager)mContext.getSystemService(Context.ALARM_SERVICE);
	}
	
	
	/**
	 * Used internally to obtain the receivers intent
	 * @return the cached broadcast PendingIntent for this task
	 */
	private PendingIntent getOperation()
	{
		if (mPIntent == null)
		{
			Intent intent = new Intent(mName);
			intent.setPackage(mContext.getPackageName());
			intent.putExtra(EXTRA_TOKEN, mToken);
			// The PendingIntent is created once and cached so cancel() passes the same object that
			// the alarm was set with.
			mPIntent = PendingIntent.getBroadcast(mContext, mId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		
		return mPIntent;
	}


	/**
	 * Used to initialize the trigger callback of the task
	 */
	private void init()
	{
		if (mInitialized == false)
		{
			IntentFilter filter = new IntentFilter(mName);		
			mContext.registerReceiver(mAlarmReceiver, filter);
			mInitialized = true;
		}
	}
	
	
	/**
	 * Used to cancel the task
	 */
	private void uninit()
	{
		mScheduled = false;
		
		if (mInitialized == true)
		{
			mContext.unregisterReceiver(mAlarmReceiver);
		}
		
		mInitialized = false;
	}
	
	
	/**
	 * Validate task object
	 */
	private void validate()
	{
		if (mName==null)
		{
			throw new IllegalStateException("Unique name is required");
		}
		else if (mName.length()==0)
		{
			throw new IllegalStateException("Unique name is required");
		}
		else if (mContext == null)
		{
			throw new IllegalStateException("Missing application context");			
		}
		else if (mCallBack==null)
		{
			throw new IllegalStateException("Trigger Callback is missing");
		}
	}
		
	
	/**
	 * Class used to hold the actual callback for the trigger receiver
	 */
	private class AlarmReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{						
			// Both the action and the instance token must match; a missing token falls back to
			// ~mToken, which never equals mToken.
			if (intent.getAction().compareTo(mName)==0 && intent.getLongExtra(EXTRA_TOKEN, ~mToken) == mToken)
			{			
				synchronized(mSync)
				{
					// Checked under the lock so a cancel() racing with delivery prevents both the
					// callback and any rescheduling.
					if (mCancelled == false)
					{
						if (mCallBack!=null)
						{
							mCallBack.onTriggered(TimedTask.this);
						}
	
						if (mRepeating)
						{
							// The next repeat is measured from when this run finished, so repeats
							// drift later by the callback's running time.
							long nextTrigger = SystemClock.elapsedRealtime()+mInterval;
							
							if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
							{
								getAlarmManager().set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTrigger, getOperation());				
							}
							else
							{
								getAlarmManager().setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextTrigger, getOperation());
							}
						}
						else
						{
							// A one-shot task unregisters its receiver after firing, and cancel()
							// then returns false.
							uninit();
						}
					}
				}
			}
		}
	}
}
