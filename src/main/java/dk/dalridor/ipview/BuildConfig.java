package dk.dalridor.ipview;

public final class BuildConfig {
    public static final String APPLICATION_ID = "dk.example.ipview";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "3.5";
    public static final int VERSION_CODE = 21;
}
