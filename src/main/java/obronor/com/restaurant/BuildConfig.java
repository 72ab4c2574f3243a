package obronor.com.restaurant;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "obronor.com.restaurant";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 178;
  public static final String VERSION_NAME = "7.4.0";
}
