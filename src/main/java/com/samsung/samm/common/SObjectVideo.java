package com.samsung.samm.common;

/**
 * Video object, named by SPenVideoController.isVideoSupported only.
 */
public class SObjectVideo {
}
