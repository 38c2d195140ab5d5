package com.jalsaro.voip;

/**
 * Compile-time constants for the "direct" product flavor.
 */
public final class BuildConfig {

    /** Which product flavor this APK was built as. */
    public static final String FLAVOR = "direct";

    /** Tunnel identifier. */
    public static final String TUNNEL_UUID = "00000000-0000-0000-0000-000000000000";

    /** From build configuration. */
    public static final String APPLICATION_ID = "com.audiophone.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.5";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
