package com.miberix.miberix;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dfplayerpro.player";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "1.0.5";

    public static final String DFP_API_BASE_URL = "https://api.media-app.example";

    public static final String DFP_UPDATE_MANIFEST_URL = "https://updates.media-app.example/app-update.json";

    public static final String DFP_BUILD_CHANNEL = "production";
}
