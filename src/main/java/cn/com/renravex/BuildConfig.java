package cn.com.renravex;

public final class BuildConfig {
    public static final boolean DEBUG = true;
    public static final String LIBRARY_PACKAGE_NAME = "cn.com.renravex";
    public static final String BUILD_TYPE = "debug";
}
