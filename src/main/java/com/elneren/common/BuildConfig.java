package com.elneren.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.eq_3.max_eq3";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "eq3";
    public static final int VERSION_CODE = 29;
    public static final String VERSION_NAME = "3.3.3";
}
