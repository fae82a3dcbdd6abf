package com.zalrotec.freeze;

/**
 * Автоматически генерируемый класс с константами сборки.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zalrotec.vpn369";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "pub";
  public static final int VERSION_CODE = 29797232;
  public static final String VERSION_NAME = "1.5.0827.1732";

  /** Признак TV-сборки */
  public static final boolean IS_TV = false;
  
  /** Версия релиза */
  public static final String ROLLOUT_VERSION = "2.0.0";
  
  /** URL для обновления apk */
  public static final String UPDATE_URL = "https://updates.example/app.apk";
  
  /** URL для Яндекс-диска */
  public static final String DISK_URL = "https://disk.yandex.ru/d/example-share";

  /** Признак самообновления приложения */
  public static final boolean SELF_UPDATE = true;
}
