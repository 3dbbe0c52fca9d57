package com.ValteVik.RMSingle;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ValteVik.RMSingle";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "3.5.5";
  public static final int VERSION_CODE = 70;
}
