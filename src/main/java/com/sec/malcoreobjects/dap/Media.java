/*
 * Holds counts of audio, video and image files as longs starting at 0, under the dap name "media",
 * and writes them with Gson. Each FILTER_ constant equals its field's JSON key.
 */
package com.sec.malcoreobjects.dap;

import com.google.gson.Gson;

public class Media extends DAP {

    @Override
    public String toJSON() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
    /**
     * String for Filter name
     */
    public final static String NAME = "media";

    public final static String FILTER_NUMBER_FILES_AUDIO = "num_audio_files";
    public final static String FILTER_NUMBER_FILES_VIDEO = "num_video_files";
    public final static String FILTER_NUMBER_FILES_IMAGE = "num_image_files";

    public long num_audio_files = 0;
    public long num_video_files = 0;
    public long num_image_files = 0;

    public Media() {
        super(NAME);
    }

}
