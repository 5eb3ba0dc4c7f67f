/*
 * Describes where an upgrade reads from: its type, the entered location and a prepared path set
 * later. It also exposes values from the injected wizard configuration and upgrade helper as
 * output-only JSON fields. Those values are computed on each read, and their setters are empty and
 * JSON-ignored, so incoming JSON leaves them untouched.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.installer.model.PathInfo;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.validation.BundleUpgradeHelper;

import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;

public class UpgradeSource  {

  public enum Type {
    /**
     * The two backup kinds pass true, while OLD_INSTALL_DIR uses the no-argument constructor,
     * which delegates with false.
     */
    BACKUP_ARCHIVE(true), BACKUP_UNCOMPRESSED(true), OLD_INSTALL_DIR;

    private final boolean isBackup;

    Type(){
      this(false);
    }

    Type(boolean isBackup){
      this.isBackup = isBackup;
    }

    public boolean isBackup(){
      return isBackup;
    }

  }

  public static final String TYPE_PROPERTY = "type";
  public static final String SOURCE_LOCATION_PROPERTY = "sourceLocation";
  public static final String MINIMAL_COMPATIBLE_VERSION_PROPERTY = "minimalCompatibleVersion";
  public static final String UPGRADE_HELP_LINK_PROPERTY = "upgradeHelpLink";
  public static final String DEFAULT_UPGRADE_SOURCE_LOCATION_PROPERTY = "defaultUpgradeSourceLocation";

  /**
   * The computed getters read from these two collaborators, so both must be injected before those
   * getters are called.
   */
  @Autowired
  WizardBackendConfig wizardBackendConfig;
  @Autowired
  BundleUpgradeHelper upgradeHelper;

  /**
   * Excluded from field-based JSON. The type is written through getType, and setType is
   * JSON-ignored, so incoming JSON does not set it.
   */
  @JsonIgnore
  private Type type;
  @JsonProperty(SOURCE_LOCATION_PROPERTY)
  private String sourceLocation;
  @JsonIgnore
  private Path preparedSourceLocation;

  public UpgradeSource() {
  }

  public UpgradeSource(String sourceLocation, Type type) {
    this.type = type;
    this.sourceLocation = sourceLocation;
  }

  @JsonIgnore
  public Path getPreparedSourceLocation() {
    return preparedSourceLocation;
  }

  public void setPreparedSourceLocation(Path preparedSourceLocation) {
    this.preparedSourceLocation = preparedSourceLocation;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonGetter(MINIMAL_COMPATIBLE_VERSION_PROPERTY)
  public String getMinimalCompatibleVersion() {
    return upgradeHelper.getMinimalCompatibleVersionForOldInstallationSource();
  }

  /**
   * Empty; the value always comes from upgradeHelper.
   */
  @JsonIgnore
  public void setMinimalCompatibleVersion(String ignore) {

  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonProperty(TYPE_PROPERTY)
  public Type getType() {
    return type;
  }

  @JsonIgnore
  public void setType(Type value) {
    this.type = value;
  }

  public String getSourceLocation() {
    return sourceLocation;
  }

  public void setSourceLocation(String sourceLocation) {
    this.sourceLocation = sourceLocation;
  }

  @JsonInclude(JsonInclude.Include.NON_NULL)
  @JsonGetter(UPGRADE_HELP_LINK_PROPERTY)
  public String getUpgradeHelpLink() {
    return wizardBackendConfig.getUpgradeHelpLink();
  }

  @JsonIgnore
  public void setUpgradeHelpLink(String ignore) {

  }

  @JsonProperty(DEFAULT_UPGRADE_SOURCE_LOCATION_PROPERTY)
  public String getDefaultUpgradeSourceLocation() {
    String defaultUpgradeSourceLocation = wizardBackendConfig.getDefaultUpgradeSourceLocation();
    // A configured location that does not end in PathInfo.FILE_SEPARATOR gets one appended. For
    // example, "backups" becomes "backups" followed by the separator, while a value already ending
    // in it is returned unchanged. A null configuration value is returned as null.
    if (defaultUpgradeSourceLocation != null && !defaultUpgradeSourceLocation.endsWith(PathInfo.FILE_SEPARATOR)) {
      defaultUpgradeSourceLocation += PathInfo.FILE_SEPARATOR;
    }

    return defaultUpgradeSourceLocation;
  }

  /**
   * Empty and JSON-ignored; the default location always comes from wizardBackendConfig through the
   * getter above.
   */
  @JsonIgnore
  public void setDefaultUpgradeSourceLocation(boolean ignore) {

  }
}
