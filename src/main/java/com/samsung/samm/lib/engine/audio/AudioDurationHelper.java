package com.samsung.samm.lib.engine.audio;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

/**
 * Reads an audio file's duration from the platform's media metadata.
 */
public class AudioDurationHelper {
    /**
     * Returns the duration in milliseconds, or 0 when the file can't be read or has no duration.
     */
    public static int getDuration(String filePath) {
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(filePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0 : Integer.parseInt(duration);
        } catch (RuntimeException | IOException e) {
            Log.e("SAMMLibrary", "Cannot read the duration of " + filePath + ": " + e);
            return 0;
        }
    }
}
