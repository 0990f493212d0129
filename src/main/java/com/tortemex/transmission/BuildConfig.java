package com.tortemex.transmission;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
