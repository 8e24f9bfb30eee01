package com.synerio.recargasgratis;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.synerio.recargasgratisaargentina";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "argentina";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.5";
}
