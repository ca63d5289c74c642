package com.jaltatix.pakl;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.jaltatix.pakl";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String VERSION_NAME = "0.6.0";
  public static final int VERSION_CODE = 7;
  public static final String BASE_URL = "https://pakl.example";
}
