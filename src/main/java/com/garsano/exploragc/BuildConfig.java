package com.garsano.exploragc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
