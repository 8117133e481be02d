package com.sec.malcoreobjects;

import com.sec.malcoreobjects.MALProfile.ProfileObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parsed, validated form of a profile schedule; times are UTC in the form yyyy-MM-dd'T'HH:mm:ss,
 * e.g. 2020-01-01T00:00:00.
 */
public class MALProfileSchedule {

	public static final String	TIMEZONE							= "UTC";
	public static final String	DATE_FORMAT							= "yyyy-MM-dd'T'HH:mm:ss";

	private Date				mStartTime							= null;
	private Date				mEndTime							= null;
	private boolean				mRealTime							= false;
	private long				mCollectionInterval					= 0;
	private long				mCollectionDuration					= 0;
	private int					mCollectionInstances				= 0;
	private long				mReportingInterval					= 0;

	private boolean				mInitialized						= false;

	// Constructor
	public MALProfileSchedule(ProfileObject.Schedule schedule) {
		initializeSchedule(schedule);
	}

	/**
	 * True only when the window, if any, contains now and either real-time or a positive interval
	 * is set.
	 */
	public boolean buildRules() {
		// dont proceed if we arent initialized
		if (!mInitialized) return false;
		boolean retval = false;

		// if the profile has a valid end time, verify it is after the start time
		if (computeEndTime()) {
			// An end earlier than the start rejects the profile outright.
			if (mEndTime.before(mStartTime)) return retval;
			// the current time must lie between the start and end time
			Calendar nDate = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE));
			Date now = nDate.getTime();
			// Without an end time or duration the window check is skipped, so an open-ended
			// schedule starting later still passes.
			if ((mStartTime.after(now)) || (mEndTime.before(now))) return retval;
		}
		// valid if either real time or a collection interval is set
		if ((mRealTime) || (mCollectionInterval > 0))	retval = true;
		return retval;
	}

	public Date getEndingTime () {
		return mEndTime;
	}

	public boolean isRealTime() {
		// Non-short-circuit AND of two booleans; false until the schedule parsed cleanly.
		return mRealTime & mInitialized;
	}

	public long getCollectionInterval() {
		return (mInitialized) ? mCollectionInterval : 0;
	}

	public int getCollectionInstances() {
		return (mInitialized) ? mCollectionInstances : 0;
	}

	public long getReportingInterval() {
		return (mInitialized) ? mReportingInterval : 0;
	}

	/**
	 * Leaves mInitialized false on a null schedule or an unparsable time, which makes every getter
	 * return zero or false.
	 */
	private void initializeSchedule(ProfileObject.Schedule schedule) {

		// can't have it if it's not there
		if (schedule == null) return;

		// parse the times; if no start time is present the current UTC time is used
		if ((schedule.startTime == null) || (schedule.startTime.length() == 0)) {
			Calendar nDate = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE));
			mStartTime = nDate.getTime();
		} else {
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
			formatter.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
			try {
				mStartTime = formatter.parse(schedule.startTime);
			} catch (ParseException e) {
				e.printStackTrace();
				return;
			}
		}

		if ((schedule.endTime != null) && (schedule.endTime.length() > 0)) {
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
			formatter.setTimeZone(TimeZone.getTimeZone(TIMEZONE));
			try {
				mEndTime = formatter.parse(schedule.endTime);
			} catch (ParseException e) {
				e.printStackTrace();
				return;
			}
		}

		// initialize the time-attributes using userdefined values
		mRealTime = schedule.realTime > 0;
		// Seconds to milliseconds, in long so that 25 days or more do not overflow.
		mCollectionInterval = schedule.collectionInterval * 1000L;
		mCollectionDuration = schedule.collectionDuration * 1000L;
		mReportingInterval = schedule.reportingInterval * 1000L;
		mCollectionInstances = schedule.collectionInstances;

		// set the count to infinity if it's not present
		if (mCollectionInstances == 0) {
			// -1 is the marker for no instance limit.
			mCollectionInstances = -1; // Run the Collection Indefinitely
		}

		// done
		mInitialized = true;
	}

	/**
	 * Side effect: when only a duration is given, mEndTime is set to start plus duration, e.g.
	 * 3600 s gives start + 3600000 ms.
	 */
	private boolean computeEndTime () {
		if (mEndTime != null) {
			// An explicit end time is always checked by the window in buildRules, so an end time
			// already in the past refuses the profile.
			return true;
		} else {
			if (mCollectionDuration > 0) {
				// Compute the end time, relative to the start time, as there was no end-time specified.
				Calendar cEndDate  = Calendar.getInstance(TimeZone.getTimeZone(TIMEZONE));
				cEndDate.setTimeInMillis(mStartTime.getTime() + mCollectionDuration);
				mEndTime = cEndDate.getTime();
				return true;
			} else {
				// No valid endtime or duration is specified.
				return false;
			}
		}
	}
}
