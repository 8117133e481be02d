package com.samsung.spen.engine.event;

/**
 * Video event handler, named by SPenVideoController.setEventHandler only.
 */
public interface SPenVideoEventHandler {
}
