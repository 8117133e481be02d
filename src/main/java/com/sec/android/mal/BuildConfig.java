package com.sec.android.mal;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
