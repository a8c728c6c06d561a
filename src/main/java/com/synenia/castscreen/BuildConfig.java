package com.synenia.castscreen;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.synenia.castscreen";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "NonSystem";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "2.23.03.15.1";
  public static final String ANDROID_VERSION = "33";
  public static final boolean BUGLY = false;
  public static final String PC_VERSION = "1.0.29.0";
  public static final int HID_VERSION = 234;
  public static final String manufacturer = "MPanel3399";
}
