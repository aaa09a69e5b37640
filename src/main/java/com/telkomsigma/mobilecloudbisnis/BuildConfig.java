/**
 * Build constants of the app (written as the Android build would generate them).
 */
package com.telkomsigma.mobilecloudbisnis;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telkomsigma.mobilecloudbisnis";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  // The backend used when no backend.url setting is given.
  public static final String SERVER_URL = "http://localhost:8080";
}
