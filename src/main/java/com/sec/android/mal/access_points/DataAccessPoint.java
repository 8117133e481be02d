package com.sec.android.mal.access_points;

import android.content.Context;
import android.util.JsonWriter;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every data access point. Subclasses put their filter keys (all false) in their
 * constructors; the session turns the tracked attributes of a profile on through addFilter before
 * init, and then pulls data through serializeData.
 */
public abstract class DataAccessPoint {

    /**
     * Implemented by the session that owns the access point.
     */
    public interface DataAvailableListener {
        /**
         * New data can be serialized; real-time sessions serialize on this call.
         */
        void onDataAvailable(DataAccessPoint dap);

        /**
         * The access point has served all the instances it was bound to.
         */
        void onInstancesServed(DataAccessPoint dap);
    }

    protected Map<String, Boolean> mFilters = new HashMap<String, Boolean>();
    protected DataAvailableListener mListener = null;
    protected Context mContext = null;
    protected int mInstanceCount = 0;
    /**
     * True when the access point counts its own instances: a real-time profile with a positive
     * instance count. 0 instances means no limit, as in the schedule.
     */
    protected boolean mInstanceBound = false;

    public boolean init(Context context, DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        mContext = context;
        mListener = listener;
        mInstanceCount = instancesCount;
        mInstanceBound = instancesBound && instancesCount > 0;
        return true;
    }

    /**
     * Turns a filter on, so that its field is collected and written.
     */
    public void addFilter(String filter) {
        mFilters.put(filter, true);
    }

    public boolean isInstanceServed() {
        return mInstanceBound && mInstanceCount <= 0;
    }

    /**
     * The current time in the default date-time format, the one DAP.getDate() parses back.
     */
    public String getTimeStamp() {
        return DateFormat.getDateTimeInstance().format(new Date());
    }

    /**
     * Counts one served instance when bound; the listener is told once the count is used up.
     */
    protected void countInstance() {
        if (mInstanceBound) {
            mInstanceCount--;
            if (mInstanceCount <= 0 && mListener != null)
                mListener.onInstancesServed(this);
        }
    }

    /**
     * Releases what init registered and clears the listener.
     */
    public abstract void reset();

    public abstract void applyFilters();

    /**
     * Writes {"dap", "timeStamp", filtered fields} to the writer, which may be null, and returns
     * the data object's JSON, or null when writing failed.
     */
    public abstract String serializeData(JsonWriter writer, boolean isSync);
}
