/*
 * Build-time constants for a release build: debug off, the package name, an empty flavor, and the
 * version code and name.
 */
package com.peldazo.eshowmedia;

public final class AppInfo {
  public static final boolean DEBUG = false;
  public static final String PACKAGE_NAME = "com.peldazo.eshowmedia";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.2.5";
}
