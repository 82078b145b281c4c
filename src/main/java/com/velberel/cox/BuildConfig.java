package com.velberel.cox;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
