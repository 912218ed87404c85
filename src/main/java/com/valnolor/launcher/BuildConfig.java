package com.valnolor.launcher;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
