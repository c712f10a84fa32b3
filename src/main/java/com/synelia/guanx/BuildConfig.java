package com.synelia.guanx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.synelia.semsk1";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "semsk1";
  public static final int VERSION_CODE = 4820;
  public static final String VERSION_NAME = "4.8.2.0";
  // Fields from product flavor: semsk1
  public static final String GG_APPQQID = "YOUR_QQ_APP_ID";
  public static final String GG_APP_ID = "YOUR_WX_APP_ID";
  public static final String GG_IMAGE = "shuangkou";
  public static final String GG_TDSTRING = "pzsk1";
}
