package cn.renridex.streamer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.renridex.backhaul";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 100000010;
  public static final String VERSION_NAME = "2.1.2";
}
