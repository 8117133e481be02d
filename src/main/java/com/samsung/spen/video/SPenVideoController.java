/*
 * Declares what a video controller offers: attaching a video listener, wiring an event handler
 * with its settings, checking whether a given video object is supported, and reporting prepared,
 * playing, paused, stopped and seekable state.
 */
package com.samsung.spen.video;

import com.samsung.samm.common.SObjectVideo;
import com.samsung.spen.engine.event.SPenVideoEventHandler;
import com.samsung.spen.engine.settings.SPenVideoSettings;
import com.samsung.spensdk.applistener.SObjectVideoListener;

public interface SPenVideoController {
    public void setVideoListener(SObjectVideoListener listener);
    public void setEventHandler(final SPenVideoEventHandler handler, final SPenVideoSettings settings);
    public boolean isVideoSupported(SObjectVideo video);
    public boolean isPrepared();
    public boolean isPlaying();
    public boolean isPaused();
    public boolean isStopped();
    public boolean isSeekable();
}
