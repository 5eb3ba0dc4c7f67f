/*
 * Holds the licence settings read or written over REST: key, name, the users it covers, the groups
 * whose users join it automatically, the decoded licence terms and the service it belongs to.
 * Every field is a plain reference returned as stored, with no default. Any of them may be null
 * and is then omitted from the JSON.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.settings.LicenseSettings;

/**
 * A licence, its users and the groups whose users join it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LicenseJSON extends SettingsJSON implements LicenseSettings {
  private String licenseKey;
  private String licenseName;
  /**
   * Stored and returned as the same Iterable object, not a copy; null when the JSON had no users
   * entry.
   */
  private Iterable<UserJSON> users;
  private Iterable<UserGroupJSON> autoJoinGroups;
  /**
   * Null when absent, unlike the values inside it, which fall back to 0 or false.
   */
  private LicenseInfoJSON licenseInfo;
  private ServiceJSON service;

  @Override
  public String getLicenseKey() {
    return licenseKey;
  }

  public void setLicenseKey(String licenseKey) {
    this.licenseKey = licenseKey;
  }

  @Override
  public String getLicenseName() {
    return licenseName;
  }

  public void setLicenseName(String licenseName) {
    this.licenseName = licenseName;
  }

  @Override
  public Iterable<UserJSON> getUsers() {
    return users;
  }

  public void setUsers(Iterable<UserJSON> users) {
    this.users = users;
  }

  @Override
  public Iterable<UserGroupJSON> getAutoJoinGroups() {
    return autoJoinGroups;
  }

  public void setAutoJoinGroups(Iterable<UserGroupJSON> autoJoinGroups) {
    this.autoJoinGroups = autoJoinGroups;
  }

  @Override
  public LicenseInfoJSON getLicenseInfo() {
    return licenseInfo;
  }

  public void setLicenseInfo(LicenseInfoJSON licenseInfo) {
    this.licenseInfo = licenseInfo;
  }

  @Override
  public ServiceJSON getService() {
    return service;
  }

  public void setService(ServiceJSON service) {
    this.service = service;
  }
}
