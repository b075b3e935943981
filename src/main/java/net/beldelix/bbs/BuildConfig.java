package net.beldelix.bbs;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.beldelix.bbs";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 366;
  public static final String VERSION_NAME = "3.7";
}
