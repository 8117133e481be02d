package com.samsung.samm.common;

import android.util.Log;

import com.samsung.samm.lib.engine.audio.AudioDurationHelper;

/** 
 * 
 * Contains information about audio. <br>
 * Maintains the information related to an audio resource such as a file path. 
 */ 
@Deprecated
public class SDataAudio {
    /**
     * A null path means no audio is set, which getPlayTimeMilliSec treats as zero duration.
     */
    private String filePath = null;

    /** 
     * 
     * Initializes a new instance of this class. <br>
     */
    @Deprecated
    public SDataAudio() {
    }

    /** 
     * 
     * Gets the path to an audio file.
     * 
     * @return	The path to the audio file that is specified for this instance.
     * @see     com.samsung.samm.common.SDataAudio#setFilePath(String)
     */   
    @Deprecated
    public String getFilePath() {
        return filePath;
    }

    /** 
     * 
     * Specifies the path to an audio file. <br>
     * 
     * @param filePath Specifies the path to an audio file. 
     * @see		com.samsung.samm.common.SDataAudio#getFilePath()
     */                
    @Deprecated
    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
    
    /** 
     * 
     * Gets the play time of the audio. <br>
     * 
     * @return	The play time in milliseconds. 
     *          Returns 0 if no audio resource is set.
     */ 
    @Deprecated
    public int getPlayTimeMilliSec() {
        // Starts at 0 so the missing-file case returns 0 while still logging an error.
        int totalMilliSec = 0;
        
        if (filePath == null) {
            Log.e("SAMMLibrary","There is no audio resource");
        } else {
            // The duration is read from the file on every call rather than cached, so a new path
            // set through setFilePath takes effect at once.
            totalMilliSec = AudioDurationHelper.getDuration(filePath);
        }
        
        return totalMilliSec;
    }
}
