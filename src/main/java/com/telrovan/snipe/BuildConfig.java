package com.telrovan.snipe;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.telrovan.snipe";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 53;
    public static final String VERSION_NAME = "2.1.0";
    // Fields from build type: release
    public static final String SNIPE_API_BASE_URL = "http://api.coupons.example";
    public static final String SNIPE_BASE_CLIENT_ID = "YOUR_CLIENT_ID";
    public static final String SNIPE_BASE_CLIENT_SECRET = "YOUR_CLIENT_SECRET";
}
