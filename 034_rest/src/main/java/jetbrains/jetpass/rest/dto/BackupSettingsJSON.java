/*
 * Backup settings as a Jackson bean extending SettingsJSON and implementing BackupSettings. Two
 * values keep boxed fields for JSON and primitive getters for the interface, so an unset value
 * stays absent from output rather than showing a default.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.settings.BackupSettings;

/**
 * When and where the hub backs up its database.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackupSettingsJSON extends SettingsJSON implements BackupSettings {
  private String namePrefix;
  private String backupFolder;
  private String archiveType;
  private BackupStatusJSON status;
  /**
   * Jackson writes this value from the field itself, since its getter is ignored; a null here
   * means unset and is left out of output, while isDatabaseReadonly gives false.
   */
  @JsonProperty
  private Boolean databaseReadonly;
  private String cronExpression;
  /**
   * Same pattern: the value is absent from JSON when null, and getCountToKeep then gives 0; e.g.
   * settings read without countToKeep report 0 to the interface.
   */
  @JsonProperty
  private Integer countToKeep;

  @Override
  public String getNamePrefix() {
    return namePrefix;
  }

  public void setNamePrefix(String namePrefix) {
    this.namePrefix = namePrefix;
  }

  @Override
  public String getBackupFolder() {
    return backupFolder;
  }

  public void setBackupFolder(String backupFolder) {
    this.backupFolder = backupFolder;
  }

  @Override
  public String getArchiveType() {
    return archiveType;
  }

  public void setArchiveType(String archiveType) {
    this.archiveType = archiveType;
  }

  @Override
  public BackupStatusJSON getStatus() {
    return status;
  }

  public void setStatus(BackupStatusJSON status) {
    this.status = status;
  }

  @Override
  @JsonIgnore
  public boolean isDatabaseReadonly() {
    return Boolean.TRUE.equals(databaseReadonly);
  }

  public void setDatabaseReadonly(Boolean databaseReadonly) {
    this.databaseReadonly = databaseReadonly;
  }

  @Override
  public String getCronExpression() {
    return cronExpression;
  }

  public void setCronExpression(String cronExpression) {
    this.cronExpression = cronExpression;
  }

  @Override
  @JsonIgnore
  public int getCountToKeep() {
    return countToKeep != null ? countToKeep : 0;
  }

  public void setCountToKeep(Integer countToKeep) {
    this.countToKeep = countToKeep;
  }
}
