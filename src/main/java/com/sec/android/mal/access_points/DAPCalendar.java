package com.sec.android.mal.access_points;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CalendarContract.Calendars;
import android.util.JsonWriter;

import com.sec.android.mal.utils.Logger;
import com.sec.malcoreobjects.dap.CalendarDAP;

import java.io.IOException;

public class DAPCalendar extends DataAccessPoint {
    private CalendarDAP mCalendarObject = new CalendarDAP();
    private CalendarObserver mCalendarObserver = new CalendarObserver(null);

    /**
     * A null handler means onChange is dispatched on a binder thread, not the main looper.
     */
    private class CalendarObserver extends ContentObserver {

        public CalendarObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            if (mListener != null) {
                Logger.d("Calendar DB Changed");
                mListener.onDataAvailable(DAPCalendar.this);
            }
        }

    }

    /**
     * These keys must match the ones checked in updateState and serializeData. All of them start
     * disabled.
     */
    public DAPCalendar() {
        mFilters.put("total", false);
        mFilters.put("account_name", false);
        mFilters.put("type", false);
    }

    @Override
    public boolean init(Context context, DataAvailableListener listener,
            boolean instancesBound, int instancesCount) {

        super.init(context, listener, instancesBound, instancesCount);
        ContentResolver contentResolver = mContext.getContentResolver();

        // Passing false for notifyForDescendants means only changes reported on the calendars URI
        // itself trigger the observer, not those on sub-URIs.
        contentResolver.registerContentObserver(Calendars.CONTENT_URI, false, mCalendarObserver);

        return true;
    }

    @Override
    public void reset() {
        mCalendarObject.total = 0;
        mCalendarObject.calendars.clear();
        // Unlike the Bluetooth access point, the cached data is cleared before the observer is
        // removed.
        mContext.getContentResolver().unregisterContentObserver(mCalendarObserver);
        mListener = null;
    }

    /**
     * This is a no-op because updateState already applies the filters while it reads the cursor.
     */
    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter out, boolean isSync) {
        synchronized (mCalendarObject) {
            mCalendarObject.timeStamp = getTimeStamp();
            try {
                // Calendars are queried fresh on each serialization, so the output reflects the
                // provider at this moment and not the moment of the last change.
                updateState();
                if (out != null) {
                    out.beginObject()
                            .name("dap").value(mCalendarObject.dap)
                            .name("timeStamp").value(mCalendarObject.timeStamp);

                    if (mFilters.get("total")) {
                        out.name("total").value(mCalendarObject.total);
                    }
                    // The array is written only when at least one row passed the filters. With
                    // both type and account_name off, it is left out entirely.
                    if (mCalendarObject.calendars.size() > 0) {
                        out.name("calendars").beginArray();
                        for (CalendarDAP.CalendarDetails details: mCalendarObject.calendars) {
                            out.beginObject();
                            if (mFilters.get("type")) {
                                out.name("type").value(details.type);
                            }
                            if (mFilters.get("account_name")) {
                                out.name("account_name").
                                        value(details.account_name);
                            }
                            out.endObject();
                        }
                        out.endArray();
                    }
                    out.endObject();
                }
                return mCalendarObject.toJSON();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The counters and list are reset even after an IOException, so a failed call
                // leaves nothing for the next one.
                mCalendarObject.total = 0;
                mCalendarObject.calendars.clear();
                // Bound instances are counted down exactly as in the other access points; reaching
                // zero or below notifies the listener.
                if (mInstanceBound) {
                    mInstanceCount--;
                    if (mInstanceCount <= 0 && mListener != null) {
                        mListener.onInstancesServed(this);
                    }
                }
            }
            // This is reached only when writing threw IOException.
            return null;
        }
    }

    private void updateState() {
        Cursor cursor = null;
        try {
            ContentResolver resolver = mContext.getContentResolver();
            cursor = resolver.query(Calendars.CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                mCalendarObject.total = cursor.getCount();
                // The count is zeroed when the total filter is off, so toJSON reports 0 rather
                // than the real number.
                if (!mFilters.get("total")) {
                    mCalendarObject.total = 0;
                }
                // Checking getCount first skips the row loop on an empty result, even though
                // moveToFirst would also return false.
                if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                    do {
                        CalendarDAP.CalendarDetails details = new CalendarDAP.CalendarDetails();
                        boolean add = false;
                        if (mFilters.get("type")) {
                            details.type = cursor.getString(cursor.getColumnIndex(
                                    Calendars.ACCOUNT_TYPE));
                            add = true;
                        }
                        if (mFilters.get("account_name")) {
                            details.account_name = cursor.getString(cursor.getColumnIndex(
                                    Calendars.ACCOUNT_NAME));
                            add = true;
                        }
                        // A row is kept only if at least one of its fields was requested.
                        // Otherwise empty objects would fill the list.
                        if (add) {
                            mCalendarObject.calendars.add(details);
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is always closed, including when the loop throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
