package app.rallavel.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.rallavel.mobile";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 19;
  public static final String VERSION_NAME = "1.18";
  public static final String GETUI_APP_ID = "YOUR_GETUI_APP_ID";
}
