package com.syrevio.luzhoulj;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
