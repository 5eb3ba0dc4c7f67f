/*
 * Carries a backup status as JSON: a running flag and the saved backups. Unknown incoming
 * properties are dropped and null fields are left out of the output, so an unset field is simply
 * absent.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.settings.BackupSettings;

/**
 * Whether a backup is running, and the backups made.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackupStatusJSON implements BackupSettings.Status {
  /**
   * Marked on the field because the getter below is ignored, so Jackson reads and writes this
   * nullable value directly.
   */
  @JsonProperty
  private Boolean inProgress;
  private Iterable<BackupDataJSON> savedData;

  @Override
  @JsonIgnore
  public Boolean isInProgress() {
    return inProgress;
  }

  public void setInProgress(Boolean inProgress) {
    this.inProgress = inProgress;
  }

  @Override
  public Iterable<BackupDataJSON> getSavedData() {
    return savedData;
  }

  public void setSavedData(Iterable<BackupDataJSON> savedData) {
    this.savedData = savedData;
  }
}
