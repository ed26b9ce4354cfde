package com.draviza.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.draviza.sdk";
  @Deprecated
  public static final String APPLICATION_ID = "com.draviza.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "krFenShe";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "2.3.0";
  public static final String BUILD_TIME = "2021-05-07 10:26";
}
