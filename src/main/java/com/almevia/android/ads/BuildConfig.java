package com.almevia.android.ads;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.almevia.android.ads";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "maven";
  public static final String VERSION_NAME = "0.14.0-test";
  public static final String OMSDK_VERSION = "1.4.10";
}
