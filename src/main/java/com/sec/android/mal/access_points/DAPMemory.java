/*
 * Reports available and total device memory as a JSON object for a DataAccessPoint consumer. When
 * either memory filter is on, init registers with the instance returned by
 * MemoryWatcher.getMemoryWatcher. The watcher's onMemoryChanged callback only tells the listener
 * that data is ready; the figures themselves are read from ActivityManager each time data is
 * serialized. reset clears the listener, zeroes the stored values and unregisters.
 */
package com.sec.android.mal.access_points;

import GlobalObjects.MemoryWatcher;

import android.app.ActivityManager;
import android.content.Context;
import android.util.JsonWriter;

import com.sec.android.mal.utils.Logger;
import com.sec.malcoreobjects.dap.Memory;

import java.io.IOException;

public class DAPMemory extends DataAccessPoint implements MemoryWatcher.Results {

    private Memory mMemoryObject;
    /**
     * Non-null only between an init with a filter set and the next reset; reset checks it before
     * unregistering.
     */
    private MemoryWatcher mMemoryWatcher = null;

    public DAPMemory() {
        mMemoryObject = new Memory();
        mFilters.put(Memory.FILTER_MEMORY_AVAILABLE, false);
        mFilters.put(Memory.FILTER_MEMORY_TOTAL, false);
    }

    @Override
    public boolean init(Context context, DataAccessPoint.DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        super.init(context, listener, instancesBound, instancesCount);

        if (mFilters.get(Memory.FILTER_MEMORY_AVAILABLE) || mFilters.get(Memory.FILTER_MEMORY_TOTAL)) {
            mMemoryWatcher = MemoryWatcher.getMemoryWatcher();
            mMemoryWatcher.registerWatcher(this);
            Logger.d("Memory DAP initialized");
        }
        else
            Logger.d("Memory DAP nothing to initialize");
        return true;
    }

    @Override
    public void reset() {
        mListener = null;

        synchronized (mMemoryObject) {
            mMemoryObject.available = 0;
            mMemoryObject.total = 0;
        }

        if (mMemoryWatcher != null)
            mMemoryWatcher.unregisterWatcher(this);
        mMemoryWatcher = null;
    }

    @Override
    public void applyFilters() {
    }

    /**
     * Refreshes both figures from ActivityManager.MemoryInfo regardless of the filters and always
     * returns true. writeData calls it while holding mMemoryObject's lock.
     */
    boolean memoryChanged() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);

        mMemoryObject.available = mi.availMem;
        mMemoryObject.total= mi.totalMem;
        return true;
    }

    private String writeData(JsonWriter writer) {

        synchronized (mMemoryObject) {
            try {
                mMemoryObject.timeStamp = getTimeStamp();

                // Read on every serialization, so the output is current even though
                // onMemoryChanged stores nothing.
                memoryChanged();

                if (writer != null) {
                    writer.beginObject().name("dap").value(Memory.NAME).name("timeStamp").value(mMemoryObject.timeStamp);
                    if (mFilters.get(Memory.FILTER_MEMORY_AVAILABLE))
                        writer.name(Memory.FILTER_MEMORY_AVAILABLE).value(mMemoryObject.available);
                    if (mFilters.get(Memory.FILTER_MEMORY_TOTAL))
                        writer.name(Memory.FILTER_MEMORY_TOTAL).value(mMemoryObject.total);
                    writer.endObject();
                }

                return mMemoryObject.toJSON();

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
        }

        return null;
    }

    /**
     * isSync is ignored, because every call reads fresh values anyway.
     */
    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        return writeData(writer);
    }

    @Override
    public void onMemoryChanged() {
        // Signals only; the listener is expected to call serializeData for the actual figures.
        if (mListener != null)
            mListener.onDataAvailable(this);
    }

}
