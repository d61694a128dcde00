package com.telvator.seas1googfull;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
