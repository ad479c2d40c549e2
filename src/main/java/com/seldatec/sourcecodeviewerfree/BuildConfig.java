package com.seldatec.sourcecodeviewerfree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
