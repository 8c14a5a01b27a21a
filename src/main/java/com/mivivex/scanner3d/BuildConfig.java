package com.mivivex.scanner3d;

/** Build metadata. */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.mivivex.scanner3d";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.4.1";
    public static final int VERSION_CODE = 1025;
    public static final String BUILD_DATE = "23.8.2026 09:12";
    public static final int BUILD_NUMBER = 25;
    /** Backend base URL baked in at build time. */
    public static final String DEFAULT_BASE_URL = "https://backend.example";
    /** Google OAuth 2.0 Web client ID. */
    public static final String GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID";
}
