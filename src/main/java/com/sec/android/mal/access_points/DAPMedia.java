/*
 * Reports how many audio, video and image entries the external media store holds, as a JSON object
 * for a DataAccessPoint consumer. Three filter flags, all off by default, decide which media kinds
 * are watched and written. init registers a content observer for each enabled kind, and reset
 * removes those same observers. Each observer recounts its own kind and notifies the listener,
 * while serializeData recounts all three only when isSync is true. The counts live in one shared
 * Media object, which is written and serialized while holding its monitor.
 */
package com.sec.android.mal.access_points;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.JsonWriter;

import com.sec.android.mal.utils.Logger;
import com.sec.malcoreobjects.dap.Media;

import java.io.IOException;

public class DAPMedia extends DataAccessPoint {

    /**
     * Holds the latest counts and timestamp, and is also the lock that orders observer updates
     * against serialization.
     */
    private Media mMediaObject;

    /**
     * Registers the three filter keys as false, so nothing is observed or written unless a key is
     * set to true before init. Unboxing these keys in init, reset and serializeData relies on them
     * being present.
     */
    public DAPMedia() {
        mMediaObject = new Media();
        mFilters.put("num_audio_files", false);
        mFilters.put("num_video_files", false);
        mFilters.put("num_image_files", false);
    }

    @Override
    public boolean init(Context context, DataAccessPoint.DataAvailableListener listener, boolean instancesBound, int instancesCount) {
        // Runs the shared setup first, because the registrations below use mContext.
        super.init(context, listener, instancesBound, instancesCount);

        // Register observers
        if (mFilters.get("num_video_files")) {
            // With notifyForDescendants false, only changes reported for this exact collection URI
            // trigger the observer.
            mContext.getContentResolver().registerContentObserver(
                    android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mVideoObserver);
        }
        if (mFilters.get("num_audio_files")) {
            mContext.getContentResolver().registerContentObserver(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, mAudioObserver);
        }
        if (mFilters.get("num_image_files")) {
            mContext.getContentResolver().registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mImageObserver);
        }
        return true;
    }

    @Override
    public void reset() {
        // Clearing the listener first makes any callback that has not yet read it skip its
        // recount and notification.
        mListener = null;
        // Uses the same flag checks as init, so each observer registered there is the one removed
        // here.
        if (mFilters.get("num_video_files")) {
            mContext.getContentResolver().unregisterContentObserver(mVideoObserver);
        }
        if (mFilters.get("num_audio_files")) {
            mContext.getContentResolver().unregisterContentObserver(mAudioObserver);
        }
        if (mFilters.get("num_image_files")) {
            mContext.getContentResolver().unregisterContentObserver(mImageObserver);
        }
    }

    @Override
    public void applyFilters() {
    }

    @Override
    public String serializeData(JsonWriter writer, boolean isSync) {
        // A synchronous request queries all three counts fresh, even for kinds whose filter is
        // off. Otherwise the values last stored by the observers are written.
        if (isSync) {
            updateAudioFilesNumber();
            updateVideoFilesNumber();
            updateImageFilesNumber();
        }
        synchronized (mMediaObject) {
            mMediaObject.timeStamp = getTimeStamp();
            try {
                // A null writer skips streaming, but the Media object's own JSON is still
                // returned.
                if (writer != null) {
                    writer.beginObject().name("dap").value(mMediaObject.dap).name("timeStamp").value(mMediaObject.timeStamp);

                    // Only enabled kinds are streamed; disabled kinds are left out of the written
                    // object.
                    if (mFilters.get("num_audio_files"))
                        writer.name("num_audio_files").value(mMediaObject.num_audio_files);
                    if (mFilters.get("num_video_files"))
                        writer.name("num_video_files").value(mMediaObject.num_video_files);
                    if (mFilters.get("num_image_files"))
                        writer.name("num_image_files").value(mMediaObject.num_image_files);

                    writer.endObject();
                }

                // The finally block still runs after this return, so the served-instance count
                // drops once per call whether JSON or null comes back.
                return mMediaObject.toJSON();

            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // Each serialization uses up one bound instance. For example, with a count of 2,
                // the second call brings it to 0 and the listener hears that all instances were
                // served. Later calls push the count negative and, because the test is <= 0,
                // notify again.
                if (mInstanceBound) {
                    mInstanceCount--;
                    if (mInstanceCount <= 0 && mListener != null)
                        mListener.onInstancesServed(this);
                }
            }

            // Reached only after an IOException from the writer or from toJSON.
            return null;
        }
    }

    /**
     * Counts rows by running an unfiltered query on the external audio collection and taking the
     * cursor size. A null cursor or any exception leaves the previous count untouched.
     */
    private void updateAudioFilesNumber() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null, null, null);
            if (cursor != null) {
                // Only the assignment is locked, so the query itself never blocks serialization.
                synchronized (mMediaObject) {
                    mMediaObject.num_audio_files = cursor.getCount();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same pattern as the audio count, applied to the video collection.
     */
    private void updateVideoFilesNumber() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null, null, null);
            if (cursor != null) {
                synchronized (mMediaObject) {
                    mMediaObject.num_video_files = cursor.getCount();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Same pattern as the audio count, applied to the image collection.
     */
    private void updateImageFilesNumber() {
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    null,
                    null, null, null);
            if (cursor != null) {
                synchronized (mMediaObject) {
                    mMediaObject.num_image_files = cursor.getCount();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null Handler makes onChange run on the thread the resolver delivers on rather than a
     * looper thread. That is why mMediaObject is locked for each update.
     */
    private ContentObserver mAudioObserver = new ContentObserver(null) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // Copied into a local so that a reset clearing mListener between the check and the
            // call cannot cause a null dereference.
            DataAvailableListener listener = mListener;
            if (listener != null) {
                updateAudioFilesNumber();
                listener.onDataAvailable(DAPMedia.this);
            }
        }
    };

    private ContentObserver mVideoObserver = new ContentObserver(null) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            DataAvailableListener listener = mListener;
            if (listener != null) {
                updateVideoFilesNumber();
                listener.onDataAvailable(DAPMedia.this);
            }
        }
    };

    private ContentObserver mImageObserver = new ContentObserver(null) {

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            // The uri argument may be null on some deliveries; it is then logged as "null".
            Logger.d("SelfChange: " + selfChange + " uri: " + uri);
            DataAvailableListener listener = mListener;
            if (listener != null) {
                updateImageFilesNumber();
                listener.onDataAvailable(DAPMedia.this);
            }
        }
    };
}
