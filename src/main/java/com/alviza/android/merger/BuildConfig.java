package com.alviza.android.merger;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
