/*
 * Carries the hub's settings as JSON, with one slot for each settings kind. When reading, Jackson
 * picks the concrete class from the "type" property among the listed subclasses, and builds a
 * plain SettingsJSON when the input has no type. Each kind's class extends this one, so it also
 * inherits these slots and the id and alias fields of UuidJSON. A null slot is left out of the
 * output, so an object can carry only the kinds that were set.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import jetbrains.jetpass.api.settings.Settings;

/**
 * Settings of the hub; each kind is read and written by its "type", so a change reaches the kind it is for.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = SettingsJSON.class)
@JsonSubTypes({@JsonSubTypes.Type(LicenseJSON.class), @JsonSubTypes.Type(BackupSettingsJSON.class), @JsonSubTypes.Type(PublicSettingsJSON.class),
    @JsonSubTypes.Type(SmtpSettingsJSON.class), @JsonSubTypes.Type(JabberSettingsJSON.class), @JsonSubTypes.Type(ImportSettingsJSON.class),
    @JsonSubTypes.Type(ThrottlingSettingsJSON.class), @JsonSubTypes.Type(InternalSettingsJSON.class)})
public class SettingsJSON extends UuidJSON implements Settings {
  // Each slot stays null until its setter runs; with NON_NULL, Jackson then omits it on write, and
  // unknown properties on input are skipped rather than failing.
  private LicenseJSON licenseSettings;
  private BackupSettingsJSON backupSettings;
  private PublicSettingsJSON publicSettings;
  private SmtpSettingsJSON smtpSettings;
  private JabberSettingsJSON jabberSettings;
  private ImportSettingsJSON importSettings;
  private ThrottlingSettingsJSON throttlingSettings;

  // The getters return the stored object itself, not a copy, so changes made through a returned
  // settings object show in this one.
  @Override
  public LicenseJSON getLicenseSettings() {
    return licenseSettings;
  }

  public void setLicenseSettings(LicenseJSON licenseSettings) {
    this.licenseSettings = licenseSettings;
  }

  @Override
  public BackupSettingsJSON getBackupSettings() {
    return backupSettings;
  }

  public void setBackupSettings(BackupSettingsJSON backupSettings) {
    this.backupSettings = backupSettings;
  }

  @Override
  public PublicSettingsJSON getPublicSettings() {
    return publicSettings;
  }

  public void setPublicSettings(PublicSettingsJSON publicSettings) {
    this.publicSettings = publicSettings;
  }

  @Override
  public SmtpSettingsJSON getSmtpSettings() {
    return smtpSettings;
  }

  public void setSmtpSettings(SmtpSettingsJSON smtpSettings) {
    this.smtpSettings = smtpSettings;
  }

  @Override
  public JabberSettingsJSON getJabberSettings() {
    return jabberSettings;
  }

  public void setJabberSettings(JabberSettingsJSON jabberSettings) {
    this.jabberSettings = jabberSettings;
  }

  @Override
  public ImportSettingsJSON getImportSettings() {
    return importSettings;
  }

  public void setImportSettings(ImportSettingsJSON importSettings) {
    this.importSettings = importSettings;
  }

  @Override
  public ThrottlingSettingsJSON getThrottlingSettings() {
    return throttlingSettings;
  }

  public void setThrottlingSettings(ThrottlingSettingsJSON throttlingSettings) {
    this.throttlingSettings = throttlingSettings;
  }
}
