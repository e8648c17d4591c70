package com.quanetra.diamond.book.art.painting;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quanetra.diamond.book.art.painting";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 420003;
  public static final String VERSION_NAME = "4.2";
}
