package dk.welrodor.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "dk.welrodor.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.74.0";
    public static final int VERSION_CODE = 105;
    public static final String DEFAULT_BASE_URL = "https://app.example";
}
