package com.tortemex.fhdthy;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.tortemex.fhdthy";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "FM_migu_1234";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "6.1.3";
}
