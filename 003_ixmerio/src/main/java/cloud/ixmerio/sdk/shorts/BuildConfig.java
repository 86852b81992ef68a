package cloud.ixmerio.sdk.shorts;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "cloud.ixmerio.sdk.shorts";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.4.3";
}
