package com.hp.hpndiscovery;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
