package cloud.ixmerio.sdk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "rtc";
  public static final String VERSION_NAME = "0.0.1";
  public static final String LIBRARY_PACKAGE_NAME = "cloud.ixmerio.sdk";
  public static final String DEPLOY_PHASE = "rtc";
}
