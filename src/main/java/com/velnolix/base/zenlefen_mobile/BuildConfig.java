package com.velnolix.base.zenlefen_mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "br.com.ralratro.mobitsplaza.velnolix.goldensquareshopping";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "goldensquare_prod";
  public static final int VERSION_CODE = 556;
  public static final String VERSION_NAME = "8.14.0";
}
