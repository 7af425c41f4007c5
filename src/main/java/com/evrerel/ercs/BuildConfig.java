package com.evrerel.ercs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evrerel.ercs.qiye";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "tencent";
  public static final int VERSION_CODE = 376;
  public static final String VERSION_NAME = "1.5.2";
  public static final String KEY_CMCC = "100001qy";
  public static final String API_HOST = "https://api.example";
  public static final String GIT_BRANCH_NAME = "studio";
}
