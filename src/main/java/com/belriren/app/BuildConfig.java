package com.belriren.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belriren.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.8.0";
  // Fields from default config.
  public static final int VERSION_CODE = 50;
}
