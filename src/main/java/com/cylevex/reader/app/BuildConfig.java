package com.cylevex.reader.app;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
