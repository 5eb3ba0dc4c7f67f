/*
 * Carries the terms decoded from a licence key between JSON and the LicenseSettings.LicenseInfo
 * interface. Each value sits in a boxed field that Jackson binds through its field-level
 * @JsonProperty. The interface getters are marked @JsonIgnore and turn null into a primitive
 * default. With NON_NULL inclusion an unset value is left out of the output instead of being
 * written as 0 or false, and unknown incoming properties are skipped.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.settings.LicenseSettings;

/**
 * What a licence key allows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LicenseInfoJSON implements LicenseSettings.LicenseInfo {
  /**
   * Null until set. getProduct reports 0 for null, so callers cannot tell a missing product from
   * product 0; only the JSON form keeps that difference.
   */
  @JsonProperty
  private Integer product;
  @JsonProperty
  private Integer licenseType;
  @JsonProperty
  private Integer majorVersion;
  @JsonProperty
  private Integer minorVersion;
  @JsonProperty
  private Integer buildNumber;
  @JsonProperty
  private Integer userCount;
  /**
   * The flags from here on follow the same rule with false as the default: null and false read
   * alike through the is-getters.
   */
  @JsonProperty
  private Boolean hosted;
  @JsonProperty
  private Boolean changeYouTrackLogoForbidden;
  @JsonProperty
  private Boolean guestBanForbidden;

  @Override
  @JsonIgnore
  public int getProduct() {
    // The null check comes first because unboxing null would throw NullPointerException; the other
    // int getters here repeat this pattern, e.g. JSON without userCount gives getUserCount() == 0.
    return product != null ? product : 0;
  }

  public void setProduct(Integer product) {
    this.product = product;
  }

  @Override
  @JsonIgnore
  public int getLicenseType() {
    return licenseType != null ? licenseType : 0;
  }

  public void setLicenseType(Integer licenseType) {
    this.licenseType = licenseType;
  }

  @Override
  @JsonIgnore
  public int getMajorVersion() {
    return majorVersion != null ? majorVersion : 0;
  }

  public void setMajorVersion(Integer majorVersion) {
    this.majorVersion = majorVersion;
  }

  @Override
  @JsonIgnore
  public int getMinorVersion() {
    return minorVersion != null ? minorVersion : 0;
  }

  public void setMinorVersion(Integer minorVersion) {
    this.minorVersion = minorVersion;
  }

  @Override
  @JsonIgnore
  public int getBuildNumber() {
    return buildNumber != null ? buildNumber : 0;
  }

  public void setBuildNumber(Integer buildNumber) {
    this.buildNumber = buildNumber;
  }

  @Override
  @JsonIgnore
  public int getUserCount() {
    return userCount != null ? userCount : 0;
  }

  public void setUserCount(Integer userCount) {
    this.userCount = userCount;
  }

  @Override
  @JsonIgnore
  public boolean isHosted() {
    // Boolean.TRUE.equals treats null like false without unboxing, so {"hosted":null} and a
    // missing key both give false.
    return Boolean.TRUE.equals(hosted);
  }

  public void setHosted(Boolean hosted) {
    this.hosted = hosted;
  }

  @Override
  @JsonIgnore
  public boolean isChangeYouTrackLogoForbidden() {
    return Boolean.TRUE.equals(changeYouTrackLogoForbidden);
  }

  public void setChangeYouTrackLogoForbidden(Boolean changeYouTrackLogoForbidden) {
    this.changeYouTrackLogoForbidden = changeYouTrackLogoForbidden;
  }

  @Override
  @JsonIgnore
  public boolean isGuestBanForbidden() {
    return Boolean.TRUE.equals(guestBanForbidden);
  }

  public void setGuestBanForbidden(Boolean guestBanForbidden) {
    this.guestBanForbidden = guestBanForbidden;
  }
}
