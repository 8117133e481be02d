package com.samsung.samm.common;

import static org.junit.Assert.assertEquals;

import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class SDataAudioTest {
    @Test
    public void playTimeIsTheAudioFilesDuration() {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/memo.m4a", MediaMetadataRetriever.METADATA_KEY_DURATION, "83250");
        SDataAudio audio = new SDataAudio();
        audio.setFilePath("/sdcard/memo.m4a");

        assertEquals(83250, audio.getPlayTimeMilliSec());
    }

    @Test
    public void noAudioOrAnUnreadableFilePlaysForZero() {
        SDataAudio audio = new SDataAudio();
        assertEquals(0, audio.getPlayTimeMilliSec());

        audio.setFilePath("/sdcard/missing.m4a");
        assertEquals(0, audio.getPlayTimeMilliSec());
    }
}
