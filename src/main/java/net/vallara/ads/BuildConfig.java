package net.vallara.ads;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final long ACBADS_BUILD_TIME = 1622109502088L;
  public static final String ACBADS_VERSION = "5.14.4.cn.special14";
  public static final String LIBRARY_PACKAGE_NAME = "net.vallara.ads";
  /**
   * @deprecated APPLICATION_ID is misleading in libraries. For the library package name use LIBRARY_PACKAGE_NAME
   */
  @Deprecated
  public static final String APPLICATION_ID = "net.vallara.ads";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "china";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
