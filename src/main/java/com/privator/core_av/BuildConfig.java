package com.privator.core_av;

/**
 * Build constants of the library, as the Android build would generate them.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.privator.core_av";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.3.4";
}
