package com.samsung.spen.engine.settings;

/**
 * Video settings, named by SPenVideoController.setEventHandler only.
 */
public class SPenVideoSettings {
}
