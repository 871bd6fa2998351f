package io.dcloud.component;

/** Build settings, filled in from the pom's properties (build.*) when the app is built. */
public final class BuildConfig {
    public static final boolean DEBUG = ${build.debug};
    public static final int VERSION_CODE = ${build.versionCode};
    public static final String VERSION_NAME = "${build.versionName}";
    public static final String API_HOST = "${build.apiHost}";
    public static final String SOCKET_HOST = "${build.socketHost}";
}
