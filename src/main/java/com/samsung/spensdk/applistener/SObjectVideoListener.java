package com.samsung.spensdk.applistener;

/**
 * Listener of a video object, named by SPenVideoController.setVideoListener.
 */
public interface SObjectVideoListener {
}
