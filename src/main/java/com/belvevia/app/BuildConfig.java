package com.belvevia.app;

public final class BuildConfig {

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String  APPLICATION_ID = "com.belvevia.app";
    public static final String  BUILD_TYPE     = "debug";
    public static final int     VERSION_CODE   = 1;
    public static final String  VERSION_NAME   = "1.0.0";

    /** Mapbox Access Token */
    public static final String MAPBOX_ACCESS_TOKEN = "";
}
