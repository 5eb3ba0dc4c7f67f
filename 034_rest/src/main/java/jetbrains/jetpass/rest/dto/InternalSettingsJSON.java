/*
 * Holds internal settings: token, session and remember-me intervals, a hash anonymization flag,
 * the captcha key pair, debug categories and the time the internal password was reset. The
 * intervals and the flag are boxed fields that Jackson writes as stored. The interface getters
 * unbox them, giving 0 or false when unset. Other fields pass through unchanged, and nulls are
 * left out.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.Calendar;
import jetbrains.jetpass.api.settings.InternalSettings;

/**
 * Intervals, captcha keys and debug categories.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InternalSettingsJSON extends SettingsJSON implements InternalSettings {
  /**
   * Written from the field because getTokenInterval is ignored, so an unset interval stays absent
   * rather than appearing as 0.
   */
  @JsonProperty
  private Integer tokenInterval;
  @JsonProperty
  private Integer sessionInterval;
  @JsonProperty
  private Integer rememberMeInterval;
  @JsonProperty
  private Boolean hashAnonymization;
  private String captchaPublicKey;
  /**
   * Has a plain getter and setter, so it is both read and written whenever it is non-null.
   */
  private String captchaPrivateKey;
  /**
   * Stored as given; an empty Iterable is written as an empty array, while a null one is omitted.
   */
  private Iterable<String> debugCategories;
  private Calendar resetInternalPasswordTime;

  @Override
  @JsonIgnore
  public int getTokenInterval() {
    // Null gives 0 and 3600 gives 3600; this class does not fix the unit.
    return tokenInterval != null ? tokenInterval : 0;
  }

  public void setTokenInterval(Integer tokenInterval) {
    this.tokenInterval = tokenInterval;
  }

  @Override
  @JsonIgnore
  public int getSessionInterval() {
    return sessionInterval != null ? sessionInterval : 0;
  }

  public void setSessionInterval(Integer sessionInterval) {
    this.sessionInterval = sessionInterval;
  }

  @Override
  @JsonIgnore
  public int getRememberMeInterval() {
    return rememberMeInterval != null ? rememberMeInterval : 0;
  }

  public void setRememberMeInterval(Integer rememberMeInterval) {
    this.rememberMeInterval = rememberMeInterval;
  }

  @Override
  @JsonIgnore
  public boolean isHashAnonymization() {
    return Boolean.TRUE.equals(hashAnonymization);
  }

  public void setHashAnonymization(Boolean hashAnonymization) {
    this.hashAnonymization = hashAnonymization;
  }

  @Override
  public String getCaptchaPublicKey() {
    return captchaPublicKey;
  }

  public void setCaptchaPublicKey(String captchaPublicKey) {
    this.captchaPublicKey = captchaPublicKey;
  }

  @Override
  public String getCaptchaPrivateKey() {
    return captchaPrivateKey;
  }

  public void setCaptchaPrivateKey(String captchaPrivateKey) {
    this.captchaPrivateKey = captchaPrivateKey;
  }

  @Override
  public Iterable<String> getDebugCategories() {
    return debugCategories;
  }

  public void setDebugCategories(Iterable<String> debugCategories) {
    this.debugCategories = debugCategories;
  }

  @Override
  public Calendar getResetInternalPasswordTime() {
    return resetInternalPasswordTime;
  }

  public void setResetInternalPasswordTime(Calendar resetInternalPasswordTime) {
    this.resetInternalPasswordTime = resetInternalPasswordTime;
  }
}
