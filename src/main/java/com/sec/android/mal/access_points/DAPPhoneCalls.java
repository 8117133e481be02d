package com.sec.android.mal.access_points;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog.Calls;
import android.util.JsonWriter;

import com.sec.malcoreobjects.dap.PhoneCalls;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Reports the calls of the call log with their direction, duration (seconds) and time. The first
 * serialization reports the whole log, each later one only the calls logged since the one before.
 */
public class DAPPhoneCalls extends DataAccessPoint {
    private PhoneCalls mPhoneCallsObject = new PhoneCalls();
    /**
     * Date of the newest call already reported.
     */
    private long mLastCallDate = 0;

    public DAPPhoneCalls() {
        mFilters.put(PhoneCalls.CallState.STATUS, false);
        mFilters.put(PhoneCalls.CallState.DURATION, false);
        mFilters.put(PhoneCalls.CallState.TIMESTAMP, false);
    }

    @Override
    public boolean init(Context context, DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        super.init(context, listener, instancesBound, instancesCount);
        mContext.getContentResolver().registerContentObserver(Calls.CONTENT_URI, true, mCallLogObserver);
        return true;
    }

    @Override
    public void reset() {
        mContext.getContentResolver().unregisterContentObserver(mCallLogObserver);
        mPhoneCallsObject.calls.clear();
        mListener = null;
    }

    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        synchronized (mPhoneCallsObject) {
            mPhoneCallsObject.timeStamp = getTimeStamp();
            try {
                updateState();
                if (writer != null) {
                    writer.beginObject().name("dap").value(mPhoneCallsObject.dap).name("timeStamp").value(mPhoneCallsObject.timeStamp);
                    writer.name(PhoneCalls.CALLS).beginArray();
                    for (PhoneCalls.CallState call : mPhoneCallsObject.calls) {
                        writer.beginObject();
                        if (mFilters.get(PhoneCalls.CallState.STATUS))
                            writer.name(PhoneCalls.CallState.STATUS).value(call.status);
                        if (mFilters.get(PhoneCalls.CallState.DURATION))
                            writer.name(PhoneCalls.CallState.DURATION).value(call.duration);
                        if (mFilters.get(PhoneCalls.CallState.TIMESTAMP))
                            writer.name(PhoneCalls.CallState.TIMESTAMP).value(call.timeStamp);
                        writer.endObject();
                    }
                    writer.endArray();
                    writer.endObject();
                }
                return mPhoneCallsObject.toJSON();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Each call is reported once.
                mPhoneCallsObject.calls.clear();
                countInstance();
            }
            return null;
        }
    }

    private void updateState() {
        // Nothing is read while every field is filtered out, so those calls stay unreported.
        if (!mFilters.get(PhoneCalls.CallState.STATUS) && !mFilters.get(PhoneCalls.CallState.DURATION)
                && !mFilters.get(PhoneCalls.CallState.TIMESTAMP))
            return;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(Calls.CONTENT_URI,
                    new String[]{Calls.TYPE, Calls.DURATION, Calls.DATE},
                    Calls.DATE + " > ?", new String[]{String.valueOf(mLastCallDate)}, Calls.DATE + " ASC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    PhoneCalls.CallState call = new PhoneCalls.CallState();
                    // Fields filtered out keep their defaults, in the returned JSON too.
                    if (mFilters.get(PhoneCalls.CallState.STATUS)) {
                        switch (cursor.getInt(0)) {
                            case Calls.OUTGOING_TYPE:
                                call.status = PhoneCalls.CallState.STATUS_OUTGOING;
                                break;
                            case Calls.MISSED_TYPE:
                                call.status = PhoneCalls.CallState.STATUS_MISSED;
                                break;
                            default:
                                call.status = PhoneCalls.CallState.STATUS_INCOMING;
                                break;
                        }
                    }
                    if (mFilters.get(PhoneCalls.CallState.DURATION))
                        call.duration = cursor.getInt(1);
                    long date = cursor.getLong(2);
                    if (mFilters.get(PhoneCalls.CallState.TIMESTAMP))
                        call.timeStamp = DateFormat.getDateTimeInstance().format(new Date(date));
                    mLastCallDate = Math.max(mLastCallDate, date);
                    mPhoneCallsObject.calls.add(call);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    private ContentObserver mCallLogObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            if (mListener != null)
                mListener.onDataAvailable(DAPPhoneCalls.this);
        }
    };
}
