/*
 * Holds the state of one migration as plain fields with getters and setters. AdminConsole flattens
 * it into properties to store it and builds it back when reading. The clone copies every field,
 * but gives the copy its own MigrationStatus, so changing the copy's step leaves the original
 * unchanged.
 */
package com.jetbrains.bundle.api.internal.awc.ext.model.migration;

/**
 * A migration to an external hub: the hub, the temporary service made in it, the import made
 * there, the backup uploaded and the step reached.
 */
public class Migration implements MigrationInterface, Cloneable {
  private String externalHubUrl;
  private String externalHubHomeUrl;
  /**
   * The field and its accessors carry a doubled "Hub", while AdminConsole stores the value under
   * the key externalHubHomeUrlAvailable.
   */
  private boolean externalHubHubHomeUrlAvailable;
  /**
   * These are the id and secret of the service made in the external hub for the migration.
   */
  private String externalHubServiceId;
  private String externalHubServiceSecret;
  private boolean serviceVerified;
  private boolean active;
  /**
   * This is the id of the import in the external hub; the test uses it in /imports/{id} calls
   * there.
   */
  private String externalHubMigrationId;
  private boolean relinkAfterImport;
  /**
   * This is the path of the backup file that was uploaded to the external hub.
   */
  private String backupFilePath;
  private MigrationStatus status;

  @Override
  public String getExternalHubUrl() {
    return externalHubUrl;
  }

  public void setExternalHubUrl(String externalHubUrl) {
    this.externalHubUrl = externalHubUrl;
  }

  @Override
  public String getExternalHubHomeUrl() {
    return externalHubHomeUrl;
  }

  public void setExternalHubHomeUrl(String externalHubHomeUrl) {
    this.externalHubHomeUrl = externalHubHomeUrl;
  }

  @Override
  public boolean isExternalHubHubHomeUrlAvailable() {
    return externalHubHubHomeUrlAvailable;
  }

  public void setExternalHubHubHomeUrlAvailable(boolean externalHubHubHomeUrlAvailable) {
    this.externalHubHubHomeUrlAvailable = externalHubHubHomeUrlAvailable;
  }

  @Override
  public String getExternalHubServiceId() {
    return externalHubServiceId;
  }

  public void setExternalHubServiceId(String externalHubServiceId) {
    this.externalHubServiceId = externalHubServiceId;
  }

  @Override
  public String getExternalHubServiceSecret() {
    return externalHubServiceSecret;
  }

  public void setExternalHubServiceSecret(String externalHubServiceSecret) {
    this.externalHubServiceSecret = externalHubServiceSecret;
  }

  @Override
  public boolean isServiceVerified() {
    return serviceVerified;
  }

  public void setIsServiceVerified(boolean serviceVerified) {
    this.serviceVerified = serviceVerified;
  }

  @Override
  public boolean isActive() {
    return active;
  }

  public void setIsActive(boolean active) {
    this.active = active;
  }

  @Override
  public String getExternalHubMigrationId() {
    return externalHubMigrationId;
  }

  public void setExternalHubMigrationId(String externalHubMigrationId) {
    this.externalHubMigrationId = externalHubMigrationId;
  }

  @Override
  public boolean isRelinkAfterImport() {
    return relinkAfterImport;
  }

  public void setIsRelinkAfterImport(boolean relinkAfterImport) {
    this.relinkAfterImport = relinkAfterImport;
  }

  @Override
  public String getBackupFilePath() {
    return backupFilePath;
  }

  public void setBackupFilePath(String backupFilePath) {
    this.backupFilePath = backupFilePath;
  }

  @Override
  public MigrationStatus getStatus() {
    return status;
  }

  public void setStatus(MigrationStatus status) {
    this.status = status;
  }

  /**
   * super.clone copies all fields, and the strings are shared because they are immutable. Only
   * status is copied anew. Because the class implements Cloneable, the catch is never reached in
   * practice, and it rethrows unchecked.
   */
  @Override
  public Migration clone() {
    try {
      Migration copy = (Migration) super.clone();
      copy.status = status != null ? status.clone() : null;
      return copy;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
