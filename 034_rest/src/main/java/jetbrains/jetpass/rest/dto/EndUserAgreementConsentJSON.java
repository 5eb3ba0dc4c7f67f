/*
 * Records one user's consent to an end user agreement: whether it was accepted, the agreement's
 * major and minor version, when consent was given and revoked, an address and the user. Flags and
 * versions are held boxed and serialized from the fields. The interface getters turn an unset
 * value into false or 0.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Calendar;
import jetbrains.jetpass.api.authority.EndUserAgreementConsent;

/**
 * A user's consent to the end user agreement.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EndUserAgreementConsentJSON implements EndUserAgreementConsent {
  /**
   * JSON uses the fields directly because the primitive getters are ignored, which keeps an absent
   * value absent on output.
   */
  @JsonProperty
  private Boolean accepted;
  @JsonProperty
  private Integer majorVersion;
  @JsonProperty
  private Integer minorVersion;
  private Calendar time;
  private Calendar revocationTime;
  private String address;
  private UserJSON user;

  @Override
  @JsonIgnore
  public boolean isAccepted() {
    return Boolean.TRUE.equals(accepted);
  }

  public void setAccepted(Boolean accepted) {
    this.accepted = accepted;
  }

  @Override
  @JsonIgnore
  public int getMajorVersion() {
    // Unboxes with a default: null gives 0 and 3 gives 3, so a consent with no version reads as
    // version 0.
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
  public Calendar getTime() {
    return time;
  }

  public void setTime(Calendar time) {
    this.time = time;
  }

  @Override
  public Calendar getRevocationTime() {
    return revocationTime;
  }

  public void setRevocationTime(Calendar revocationTime) {
    this.revocationTime = revocationTime;
  }

  @Override
  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public UserJSON getUser() {
    return user;
  }

  public void setUser(UserJSON user) {
    this.user = user;
  }
}
