package com.lanvozo.lockapp;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
