package nl.velvobex.bakkerew.remote_ctrl;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "nl.velvobex.bakkerew.free_track";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "free";
    public static final int VERSION_CODE = 2;
    public static final String VERSION_NAME = "0.0.2";
}
