/*
 * Reports the device's last recorded boot and shutdown times as JSON. init reads both
 * epoch-millisecond values from the private "MAL_preferences" store and formats each one that is
 * present as a local time string. It then tells the listener at once that data is ready. Nothing
 * in this class updates the values afterwards; serializeData only writes what init stored.
 */
package com.sec.android.mal.access_points;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.JsonWriter;

import com.sec.android.mal.utils.Logger;
import com.sec.malcoreobjects.dap.Power;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DAPPower extends DataAccessPoint {
    private Power mPowerObject;

    public DAPPower() {
        mPowerObject = new Power();
        mFilters.put("boot", false);
        mFilters.put("shutdown", false);
    }

    @Override
    public boolean init(Context context, DataAccessPoint.DataAvailableListener listener, boolean instancesBound, int instancesCount) {

        super.init(context, listener, instancesBound, instancesCount);
        SharedPreferences pref = mContext.getSharedPreferences("MAL_preferences", Context.MODE_PRIVATE);

        long time;
        Calendar calendar_time = Calendar.getInstance();

        // The pattern gives millisecond precision and a numeric zone offset such as +0100, in the
        // device's default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

        // A missing key yields -1. Only positive values are formatted, so a stored 0 is also
        // treated as absent and the field keeps its previous value.
        time = pref.getLong("shutdown_time", -1);
        if (time > 0) {
            calendar_time.setTimeInMillis(time);
            mPowerObject.shutdown = simpleDateFormat.format(calendar_time.getTime());
        }

        time = pref.getLong("bootup_time", -1);
        if (time > 0) {
            calendar_time.setTimeInMillis(time);
            mPowerObject.boot = simpleDateFormat.format(calendar_time.getTime());
        }

        // Notifies right away, since the values are already known at this point.
        if (mListener != null)
            mListener.onDataAvailable(this);

        Logger.d("Power DAP initialized");

        return true;
    }

    @Override
    public void reset() {
        mListener = null;
    }

    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {

        // isSync has no effect; the values read during init are written.
        synchronized (mPowerObject) {
            mPowerObject.timeStamp = getTimeStamp();
            try {
                if (writer != null) {
                    writer.beginObject().name("dap").value("power").name("timeStamp").value(mPowerObject.timeStamp);

                    if (mFilters.get("shutdown"))
                        writer.name("shutdown").value(mPowerObject.shutdown);
                    if (mFilters.get("boot"))
                        writer.name("boot").value(mPowerObject.boot);

                    writer.endObject();
                }

                return mPowerObject.toJSON();

            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // Each call uses up one bound instance, and the listener is told once the count
                // reaches zero or below.
                if (mInstanceBound) {
                    mInstanceCount--;
                    if (mInstanceCount <= 0 && mListener != null)
                        mListener.onInstancesServed(this);
                }
            }

            return null;
        }
    }
}
