package com.brarerex.plugin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.btechtak.plugin";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "civ";
  public static final int VERSION_CODE = 1746113411;
  public static final String VERSION_NAME = "1.0.0 (70082feb) - [5.3.0]";
  public static final String ATAK_PACKAGE_NAME = "com.atakmap.app.civ";
  public static final String PLUGIN_VERSION = "1.0.0";
}
