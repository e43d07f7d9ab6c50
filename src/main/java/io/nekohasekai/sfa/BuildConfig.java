package io.nekohasekai.sfa;

public final class BuildConfig {
  // Fields from build type: release
  public static final String APPLICATION_ID = "com.obromex.tv";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 708;

  public static final String VERSION_NAME = "1.14.0-alpha.53";
}
