package com.norrora.leplayer;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.norrora.leplayer";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 104;
  public static final String VERSION_NAME = "1.0";
  public static final String AUTO_DJ = "1.0";
  public static final long BUILD_DATE = 1549198297670L;
  public static final String SCREEN_SAVER = "1.0";
}
