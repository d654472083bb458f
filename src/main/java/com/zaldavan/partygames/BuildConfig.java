package com.zaldavan.partygames;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
