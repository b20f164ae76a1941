package com.xiaomi.ab;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.xiaomi.ab";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Cta";
  public static final int VERSION_CODE = 170;
  public static final String VERSION_NAME = "3.0.1.20240313";
  public static final String AUTHORITY = "ab.xiaomi.com";
  public static final String SCHEME = "mab";
}
