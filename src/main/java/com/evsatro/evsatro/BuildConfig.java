/**
 * Build constants of the app module's own package (written as the Android build would generate them).
 */
package com.evsatro.evsatro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telkomsigma.mobilecloudbisnis";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
}
