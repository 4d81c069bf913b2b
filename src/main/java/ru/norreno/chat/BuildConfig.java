package ru.norreno.chat;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.norreno.chat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "sideload";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.9";
  public static final boolean ALLOW_APK_UPDATE = true;
}
