package com.evdarix.tq;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
