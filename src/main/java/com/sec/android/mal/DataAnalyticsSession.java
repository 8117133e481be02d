/*
 * Runs one data-collection profile on its own HandlerThread. start() creates the thread and posts
 * MSG_INIT, whose handler parses the configuration, builds the schedule, opens an optional JSON
 * output file and initializes an access point for each data point the factory recognizes.
 * Non-real-time profiles then poll through a repeating timer that posts MSG_COLLECT_DATA, while
 * real-time access points push through onDataAvailable, which posts MSG_DATA_AVAILABLE. Collected
 * strings go to the data callback and into the JSON writer, and status and errors go to their own
 * callbacks. Both stop() and checkForFinish reset and clear mAccessPoints, set mStopped to block
 * new triggers, close the writer, report completion and quit the looper.
 */
package com.sec.android.mal;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.JsonWriter;

import com.sec.android.mal.access_points.DAPFactory;
import com.sec.android.mal.access_points.DataAccessPoint;
import com.sec.android.mal.utils.Logger;
import com.sec.malcoreobjects.MALProfile;
import com.sec.malcoreobjects.MALProfileSchedule;
import com.sec.malcoreobjects.cbo.CallBackObject;
import com.sec.malcoreobjects.cbo.DataPointInitError;
import com.sec.malcoreobjects.cbo.ProfileCannotScheduleError;
import com.sec.malcoreobjects.cbo.ProfileDataObject;
import com.sec.malcoreobjects.cbo.ProfileDataWriteError;
import com.sec.malcoreobjects.cbo.ProfileStartError;
import com.sec.malcoreobjects.cbo.ProfilingCompleted;
import com.sec.malcoreobjects.cbo.ProfilingStarted;
import com.sec.malcoreobjects.scheduling.TimedTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.TimeZone;

/**
 * handleMessage runs on the looper handed to the constructor; the listener and trigger callbacks
 * only post messages or lock mAccessPoints, so they can be entered from other threads.
 */
public class DataAnalyticsSession extends Handler implements DataAccessPoint.DataAvailableListener, TimedTask.Trigger {

    /**
     * Message codes dispatched in handleMessage; the stop paths remove the pending ones before
     * shutting down.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_COLLECT_DATA = 1;
    private static final int MSG_RESCHEDULE = 2;
    private static final int MSG_STOP_SESSION = 3;
    private static final int MSG_DATA_AVAILABLE = 4;

    /**
     * Receives the service arguments and handle given to start() when the session finishes.
     */
    public interface SessionStatus {
        void onFinished(Object serviceArgs, String handle);
    }

    private DataAnalyticsConfiguration mConfiguration = null;
    /**
     * Null or empty means no output file, in which case a data callback is required.
     */
    private String mOutputPath = "";
    /**
     * Non-null only after init opens the output file; writeMetaData leaves an object and its
     * "data" array open, and each finishing path closes both.
     */
    private JsonWriter mProfileDataWriter = null;
    private Context mContext = null;
    /**
     * Set by stop() and checkForFinish; onDataAvailable and onTriggered check it to drop work
     * arriving after shutdown has begun.
     */
    private boolean mStopped = false;
    private MALProfileSchedule mSchedule = null;
    /**
     * Stays -1 until init copies the schedule's collection count, and each MSG_COLLECT_DATA
     * subtracts one. For example, a count of 3 reaches 0 on the third collection and calls stop().
     * A start value of 0 or less never equals 0 after decrementing, so only the end timer or an
     * outside stop ends such a session.
     */
    private int mInstancesRemaining = -1;
    private Object mServiceArgs = null;
    /**
     * Passed with every client callback and to onFinished so the receiver can tell sessions apart.
     */
    private String mHandle = null;

    /**
     * The synchronized wrapper locks single calls only, so every iteration here is wrapped in
     * synchronized (mAccessPoints).
     */
    private List<DataAccessPoint> mAccessPoints = Collections.synchronizedList(new ArrayList<DataAccessPoint>());

    private TimedTask mIntervalCollectionTimedTask = null;
    /**
     * Replaced during init by a task that calls stop() when the schedule has an ending time.
     */
    private TimedTask mEndTimedTask = null;
    private IMALCallback mStatusCallback;
    private IMALCallback mDataCallback;
    private IMALCallback mErrorCallback;
    private SessionStatus mSessionStatus = null;
    /**
     * True while MSG_COLLECT_DATA walks the list; onInstancesServed skips removal while it is set.
     */
    private boolean isCollecting = false;

    /**
     * Use {@link #start(Context, String, String, String, String, IMALCallback, IMALCallback, IMALCallback, int, Object, SessionStatus)}
     */
    private DataAnalyticsSession(Context context, String strConfiguration, String strProfileName,
                                 String output, String handle, IMALCallback statusCallback, IMALCallback errorCallback,
                                 IMALCallback dataCallback, Looper looper, Object serviceArgs, SessionStatus sessionStatus) {
        // Binds the handler to the session thread's looper, so every message below is processed
        // there.
        super(looper);
        mConfiguration = new DataAnalyticsConfiguration(strConfiguration, strProfileName);
        mStatusCallback = statusCallback;
        mDataCallback = dataCallback;
        mErrorCallback = errorCallback;
        mOutputPath = output;
        mContext = context;
        mServiceArgs = serviceArgs;
        mSessionStatus = sessionStatus;
        mHandle = handle;
        // The elapsedRealtimeNanos suffix gives each session's timers distinct names.
        mIntervalCollectionTimedTask =
                new TimedTask(mContext, DataAnalyticsSession.class.getCanonicalName() + SystemClock.elapsedRealtimeNanos(), this);

        mEndTimedTask = new TimedTask(mContext, "EndTimer." + DataAnalyticsSession.class.getCanonicalName() +
                SystemClock.elapsedRealtimeNanos(), this);
    }

    /**
     * Starts a new Data Analytics session
     *
     * @param context        context of the application
     * @param strConfig      valid profile configuration
     * @param strProfileName profile name/id
     * @param output         output file to store collected data. If null
     *                       then data is sent to provided callback.
     * @param statusCallback callback to get the profile status
     * @param errorCallback  callback for reporting errors
     * @param dataCallback   callback to get the profile data. If null then outfile
     *                       must be specified.
     * @param sessionCount   session number appended to the session thread name.
     */
    public static DataAnalyticsSession start(Context context, String strConfig, String strProfileName,
                                            String output, String handle, IMALCallback statusCallback, IMALCallback errorCallback,
                                            IMALCallback dataCallback, int sessionCount, Object serviceArgs,
                                            SessionStatus sessionStatus) {
        DataAnalyticsSession session = null;
        // The thread name is the profile name plus sessionCount, e.g. "battery_2".
        HandlerThread handlerThread = new HandlerThread(strProfileName + "_" + sessionCount);
        try {
            // getLooper below waits until this thread has prepared its looper.
            handlerThread.start();
            Logger.i("Instantiating analytics session: " + handlerThread.getName());
            session = new DataAnalyticsSession(context, strConfig, strProfileName, output, handle, statusCallback,
                    errorCallback, dataCallback, handlerThread.getLooper(),
                    serviceArgs, sessionStatus);
            // Setup is queued rather than run here, so parsing, file creation and access point
            // init happen on the session thread and not the caller's.
            session.sendEmptyMessage(MSG_INIT);
        } catch (IllegalStateException e) {
            Logger.e("Session thread already running. Use unique profile names");
            e.printStackTrace();
        }
        // Null if an IllegalStateException is thrown before the session is constructed.
        return session;
    }

    public DataAnalyticsConfiguration getConfiguration() {
        return mConfiguration;
    }

    /**
     * Callable from any thread, including the end timer. Access points are reset and the timers
     * cancelled right away, while closing the writer and reporting completion are left to
     * MSG_STOP_SESSION on the session thread.
     */
    public void stop() {
        Logger.d("Stopping");
        mStopped = true;
        synchronized (mAccessPoints) {
            for (ListIterator<DataAccessPoint> it = mAccessPoints.listIterator(); it.hasNext(); ) {
                DataAccessPoint dap = it.next();
                dap.reset();
            }
            mAccessPoints.clear();
        }

        if (mEndTimedTask != null) {
            mEndTimedTask.cancel();
        }
        if (mIntervalCollectionTimedTask != null) {
            mIntervalCollectionTimedTask.cancel();
        }

        //Remove the callback messages
        removeMessages(MSG_RESCHEDULE);
        // Drops collection and data messages still in the queue, so they do not run before the
        // stop message posted next.
        removeMessages(MSG_COLLECT_DATA);
        removeMessages(MSG_DATA_AVAILABLE);
        sendEmptyMessage(MSG_STOP_SESSION);
        Logger.d("Request published for stopping: " + mConfiguration.getProfileName());
    }

    /**
     * Finishes synchronously on the calling thread instead of posting MSG_STOP_SESSION; the init
     * failure paths call it from handleMessage.
     */
    public void checkForFinish() {
        mStopped = true;
        if (mIntervalCollectionTimedTask != null) {
            mIntervalCollectionTimedTask.cancel();
        }

        if (mEndTimedTask != null) {
            mEndTimedTask.cancel();
            // Nulled, unlike in stop(), so the field no longer refers to the cancelled task.
            mEndTimedTask = null;
        }
        //Remove the callback messages
        removeMessages(MSG_RESCHEDULE);
        removeMessages(MSG_COLLECT_DATA);
        removeMessages(MSG_DATA_AVAILABLE);
        // Removing the stop message keeps a MSG_STOP_SESSION just queued by an init failure from
        // running a second completion report.
        removeMessages(MSG_STOP_SESSION);
        //Clean up
        synchronized (mAccessPoints) {
            for (ListIterator<DataAccessPoint> it = mAccessPoints.listIterator(); it.hasNext(); ) {
                DataAccessPoint dap = it.next();
                dap.reset();
            }
            mAccessPoints.clear();
        }

        //Clean up output resources
        if (mProfileDataWriter != null) {
            try {
                // Closes the "data" array and the top-level object that writeMetaData opened, so
                // the file holds complete JSON.
                mProfileDataWriter.endArray().endObject();
                mProfileDataWriter.flush();
                mProfileDataWriter.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ProfilingCompleted pco = new ProfilingCompleted(mConfiguration.getProfileName(),
                mConfiguration.getConfigurationFile(), "Profiling session completed");
        sendMessageToClient(mStatusCallback, pco);
        Logger.i(mConfiguration.getProfileName() + " will be stopped");

        if (mSessionStatus != null)
            mSessionStatus.onFinished(mServiceArgs, mHandle);

        // quitSafely lets messages that are already due finish, then ends the session thread.
        getLooper().quitSafely();
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {

            case MSG_INIT: {
                // A parse failure reports ProfileStartError and finishes without building a
                // schedule.
                if (mConfiguration.parse()) {
                    Logger.d("Configuration parsing successful");
                    mSchedule = new MALProfileSchedule(mConfiguration.getAnalyticsProfile().profile.schedule); //ignore everything if schedule is not build
                    // When the rules cannot be built, nothing else is set up and the session ends
                    // with ProfileCannotScheduleError.
                    if (mSchedule.buildRules()) {
                        //Initialize output stream
                        if (mOutputPath != null && mOutputPath.length() > 0) {
                            boolean result = false;
                            File output = new File(mOutputPath);
                            try {
                                // createNewFile is harmless if the file exists; FileWriter without
                                // an append flag then truncates it.
                                output.createNewFile();
                                if (output.canWrite()) {
                                    mProfileDataWriter = new JsonWriter(new FileWriter(output));
                                    result = true;
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Reached when the file cannot be written or an IOException occurred,
                            // and the session ends before any access point is created.
                            if (!result) {
                                Logger.d("Unable to write profile data: " + mOutputPath);
                                ProfileDataWriteError err = new ProfileDataWriteError(mConfiguration.getProfileName(),
                                        mConfiguration.getConfigurationFile(), "Unable to write output file");
                                err.mProfileOutput = mOutputPath;
                                sendMessageToClient(mErrorCallback, err);
                                sendEmptyMessage(MSG_STOP_SESSION);
                                checkForFinish();
                                break;
                            }
                        } else if (mDataCallback == null) {
                            Logger.d("Initialization failed for: " + mConfiguration.getProfileName());
                            ProfileStartError err = new ProfileStartError(mConfiguration.getProfileName(),
                                    mConfiguration.getConfigurationFile(), "neither the data callback nor is outfile is avaialable");
                            sendMessageToClient(mErrorCallback, err);
                            sendEmptyMessage(MSG_STOP_SESSION);
                            checkForFinish();
                            break;
                        }
                        // The enclosing object and array must be open before any access point
                        // serializes into the writer.
                        writeMetaData();
                        //Initialize data access paths
                        DataAccessPoint accessPoint;
                        MALProfile.ProfileObject profileObject = mConfiguration.getAnalyticsProfile().profile;
                        for (MALProfile.ProfileObject.DataPoint dataPoint : profileObject.data_points) {
                            // Names the factory does not recognize return null and are skipped
                            // without an error.
                            accessPoint = DAPFactory.getInstance().getDAP(dataPoint.name);
                            if (accessPoint != null) {
                                for (MALProfile.ProfileObject.DataPoint.Attribute attribute : dataPoint.attributes) {
                                    // Only attributes with track == 1 become filters, and they are
                                    // added before init.
                                    if (attribute.track == 1)
                                        accessPoint.addFilter(attribute.attribute);
                                }
                                // A point that fails init is reported with DataPointInitError, but
                                // the session keeps going with the points that succeeded.
                                if (!accessPoint.init(mContext, this, mSchedule.isRealTime(),
                                        mConfiguration.getAnalyticsProfile().profile.schedule.collectionInstances)) {
                                    DataPointInitError initError = new DataPointInitError(profileObject.name,
                                            mConfiguration.getConfigurationFile(), "Unable to initialize: " + dataPoint.name);
                                    sendMessageToClient(mErrorCallback, initError);
                                } else {
                                    synchronized (mAccessPoints) {
                                        mAccessPoints.add(accessPoint);
                                    }
                                }
                            }
                        } //end of data points
                        mInstancesRemaining = mSchedule.getCollectionInstances();


                        //Schedule the end timer only when the profile has an ending time
                        Date endingTime = mSchedule.getEndingTime();
                        if (endingTime != null) {
                            // Date.getTime is epoch milliseconds whatever the zone, so the
                            // difference is the time left: an end five minutes ahead gives 300000.
                            Date curTime = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime();
                            long profileRunTime = endingTime.getTime() - curTime.getTime();
                            Logger.d("Run for: " + profileRunTime);
                            // Overwrites the task built in the constructor; this one's trigger
                            // calls stop() instead of posting a collection.
                            mEndTimedTask = new TimedTask(mContext, "EndTime." + System.currentTimeMillis(),
                                    new TimedTask.Trigger() {
                                        @Override
                                        public void onTriggered(TimedTask task) {
                                            Logger.d("Stopping as endtime has reached");
                                            stop();
                                        }
                                    });
                            mEndTimedTask.scheduleAfter(profileRunTime);
                        }
                        //start collecting data
                        if (!mSchedule.isRealTime()) {
                            // Only non-real-time profiles poll on this timer; real-time ones rely
                            // on onDataAvailable.
                            mIntervalCollectionTimedTask.scheduleRepeating(0, mSchedule.getCollectionInterval());
                        }
                        // Sent after setup even when some, or all, data points failed to
                        // initialize.
                        ProfilingStarted status = new ProfilingStarted(mConfiguration.getProfileName(),
                                mConfiguration.getConfigurationFile(), "profiling started");
                        sendMessageToClient(mStatusCallback, status);
                    } else {
                        String errMsg = "Unable to build rules. Profile is either expired or is a future event or having incompatible rules";
                        Logger.e(errMsg);
                        ProfileCannotScheduleError err = new ProfileCannotScheduleError(mConfiguration.getProfileName(),
                                mConfiguration.getConfigurationFile(), errMsg);
                        sendMessageToClient(mErrorCallback, err);
                        checkForFinish();
                    }
                } else {
                    Logger.d("Initialization failed for: " + mConfiguration.getProfileName());
                    ProfileStartError err = new ProfileStartError(mConfiguration.getProfileName(),
                            mConfiguration.getConfigurationFile(), "Profile parsing failed");
                    sendMessageToClient(mErrorCallback, err);
                    sendEmptyMessage(MSG_STOP_SESSION);
                    checkForFinish();
                }
            }
            break;

            case MSG_COLLECT_DATA: {
                Logger.d(mConfiguration.getProfileName() + " Collecting data");
                synchronized (mAccessPoints) {
                    String data;
                    // Kept true for the whole loop, so a point that reports itself served during
                    // serializeData on this thread is not removed while the iterator walks the
                    // list.
                    isCollecting = true;
                    for (ListIterator<DataAccessPoint> it = mAccessPoints.listIterator(); it.hasNext(); ) {
                        DataAccessPoint dap = it.next();
                        // Each point writes into the file writer, which may be null, and returns a
                        // string for the callback; null means nothing to send.
                        data = dap.serializeData(mProfileDataWriter, true);
                        if (data != null) {
                            ProfileDataObject pdo = new ProfileDataObject(mConfiguration.getProfileName(),
                                    mConfiguration.getConfigurationFile(), data);
                            // Ignored when mDataCallback is null, since sendMessageToClient skips
                            // null callbacks.
                            sendMessageToClient(mDataCallback, pdo);
                        }
                    }
                    isCollecting = false;
                }
                // Counts collection rounds rather than points, so one message uses up one instance
                // however many points it serves.
                mInstancesRemaining--;
                if (mInstancesRemaining == 0) {
                    Logger.d("Stop Called");
                    stop();
                }
            }
            break;
            case MSG_DATA_AVAILABLE: {
                // Pushes from access points are ignored when the schedule is not real-time.
                if (mSchedule.isRealTime()) {
                    //fetch and write data;
                    DataAccessPoint dap = (DataAccessPoint) msg.obj;
                    // A point that has already served its instances produces no more output.
                    if (!dap.isInstanceServed()) {
                        String data = dap.serializeData(mProfileDataWriter, false);
                        if (mDataCallback != null && data != null) {
                            ProfileDataObject pdo = new ProfileDataObject(mConfiguration.getProfileName(),
                                    mConfiguration.getConfigurationFile(), data);
                            sendMessageToClient(mDataCallback, pdo);
                        }
                    }

                    // Once onInstancesServed has removed every point, nothing more can arrive, so
                    // the session stops.
                    if (mAccessPoints.size() <= 0) {
                        stop();
                    }
                }
            }
            break;

            case MSG_STOP_SESSION: {
                //stop Data Access Points
                synchronized (mAccessPoints) {
                    for (ListIterator<DataAccessPoint> it = mAccessPoints.listIterator(); it.hasNext(); ) {
                        DataAccessPoint dap = it.next();
                        dap.reset();
                    }
                    mAccessPoints.clear();
                }
                //Clean up output resources
                if (mProfileDataWriter != null) {
                    try {
                        mProfileDataWriter.endArray().endObject();
                        mProfileDataWriter.flush();
                        mProfileDataWriter.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                ProfilingCompleted pco = new ProfilingCompleted(mConfiguration.getProfileName(),
                        mConfiguration.getConfigurationFile(), "Profiling session completed");
                sendMessageToClient(mStatusCallback, pco);
                Logger.i(mConfiguration.getProfileName() + " will be stopped");

                if (mSessionStatus != null)
                    mSessionStatus.onFinished(mServiceArgs, mHandle);

                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    getLooper().quitSafely();
                } else {
                    getLooper().quitSafely();
                }
            }
            break;

            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Null callbacks or objects are skipped. The object is sent as JSON together with its type and
     * the session handle, and a RemoteException is only printed, so a lost client does not end the
     * session.
     */
    private void sendMessageToClient(IMALCallback redirectionCallback, CallBackObject cbo) {
        if (redirectionCallback != null && cbo != null) {
            try {
                String strCbo = cbo.toJson();
                redirectionCallback.onResult(cbo.getType(), mHandle, strCbo);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes {"profile": name, "created": local time with milliseconds and a numeric zone offset,
     * "data": [ and leaves the array open for serializeData.
     */
    private void writeMetaData() {
        if (mProfileDataWriter != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            Calendar curTime = Calendar.getInstance();
            try {
                mProfileDataWriter.beginObject()
                        .name("profile").value(mConfiguration.getProfileName())
                        .name("created").value(sdf.format(curTime.getTime()))
                        .name("data").beginArray();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * May be called on an access point's own thread; the point travels as msg.obj so it is served
     * on the session thread.
     */
    @Override
    public void onDataAvailable(DataAccessPoint dap) {
        if (!mStopped) {
            Message realtimeDataMsg = obtainMessage(MSG_DATA_AVAILABLE, dap);
            realtimeDataMsg.sendToTarget();
        }
    }

    /**
     * Posts a collection round for each trigger until the session is stopped.
     */
    @Override
    public void onTriggered(TimedTask task) {
        if (!mStopped) {
            Logger.d("onTriggered " + task.getName());
            sendEmptyMessage(MSG_COLLECT_DATA);
        }
    }

    /**
     * Removes and resets a point that has served its instances; calls made while isCollecting is
     * set are ignored, so that point stays in the list.
     */
    @Override
    public void onInstancesServed(DataAccessPoint dap) {
        if (!isCollecting) {
            synchronized (mAccessPoints) {
                Logger.d(dap + " Removed");
                mAccessPoints.remove(dap);
                dap.reset();
            }
        }
    }
}
