package com.jetbrains.bundle.api.internal.awc.ext.model.migration;

/**
 * A migration of the built-in hub's data to an external hub, as the admin console reads it.
 */
public interface MigrationInterface {
  String getExternalHubUrl();

  String getExternalHubHomeUrl();

  boolean isExternalHubHubHomeUrlAvailable();

  String getExternalHubServiceId();

  String getExternalHubServiceSecret();

  boolean isServiceVerified();

  boolean isActive();

  String getExternalHubMigrationId();

  boolean isRelinkAfterImport();

  String getBackupFilePath();

  /**
   * May be null when no step is recorded.
   */
  MigrationStatus getStatus();
}
