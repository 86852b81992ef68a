package cloud.ixmerio.sdk.common;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cloud.ixmerio.sdk.common";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.3";
}
