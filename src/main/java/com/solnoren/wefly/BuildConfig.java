package com.solnoren.wefly;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solnoren.wefly";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.53.2151";
  public static final int VERSION_CODE = 12532151;
}
