package cloud.ixmerio.sdk.common;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final java.lang.String LIBRARY_PACKAGE_NAME = "cloud.ixmerio.sdk.common";
  public static final java.lang.String BUILD_TYPE = "release";
  public static final java.lang.String VERSION_NAME = "1.8.2";
}
