// Stand-in for the bundle platform's ServiceProperties: the folder properties of one service.
package com.jetbrains.service.util;

public final class ServiceProperties {
  public static final String DATA_DIR_PROPERTY = "data-dir";
  public static final String LOGS_DIR_PROPERTY = "logs-dir";
  public static final String BACKUPS_DIR_PROPERTY = "backups-dir";
  public static final String TEMP_DIR_PROPERTY = "temp-dir";

  private ServiceProperties() {
  }
}
