/*
 * Holds the end user agreement: an enabled flag, its text or link, a major and minor version,
 * whether it is required for REST calls, and when it was last updated. Boolean and number fields
 * are boxed and written as stored. The interface getters map unset values to false or 0.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Calendar;
import jetbrains.jetpass.api.settings.EndUserAgreement;

/**
 * The end user agreement and its version.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EndUserAgreementJSON implements EndUserAgreement {
  @JsonProperty
  private Boolean enabled;
  private String text;
  private String url;
  @JsonProperty
  private Integer majorVersion;
  @JsonProperty
  private Integer minorVersion;
  /**
   * Like the other annotated fields here, this one is written from the field because its getter is
   * ignored.
   */
  @JsonProperty
  private Boolean requiredForREST;
  private Calendar updateTime;

  @Override
  @JsonIgnore
  public boolean isEnabled() {
    return Boolean.TRUE.equals(enabled);
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  @Override
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  @Override
  @JsonIgnore
  public int getMajorVersion() {
    // Null becomes 0 and a stored 2 is returned as 2, so an unset version compares lower than any
    // positive one.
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
  public boolean isRequiredForREST() {
    return Boolean.TRUE.equals(requiredForREST);
  }

  public void setRequiredForREST(Boolean requiredForREST) {
    this.requiredForREST = requiredForREST;
  }

  /**
   * Not from the EndUserAgreement interface, so only code that uses this class sees it.
   */
  public Calendar getUpdateTime() {
    return updateTime;
  }

  public void setUpdateTime(Calendar updateTime) {
    this.updateTime = updateTime;
  }
}
