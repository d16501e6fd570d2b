package se.velsalin.wemoapp;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "se.velsalin.wemoapp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "1.30";
  // Fields from default config.
  public static final java.util.Date buildTime = new java.util.Date(1679580813314L);
}
