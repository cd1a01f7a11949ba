package com.norrelio.mockingbird;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.viewsonic.vSignage";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "armViewsonic";
  public static final int VERSION_CODE = 171;
  public static final String VERSION_NAME = "1.1.171";
  // Fields from product flavor: armViewsonic
  public static final String FLAVOR_abi = "arm";
  public static final String FLAVOR_brand = "viewsonic";
}
