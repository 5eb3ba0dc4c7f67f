/*
 * JSON form of the built-in password module's settings. A null field means the value was not
 * given. Unknown fields are ignored on reading, and nulls are omitted on writing.
 */
package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.core.rest.client.api.CoreAuthModule;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;

/**
 * The hub's built-in password module.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CoreauthmoduleJSON extends AuthmoduleJSON implements CoreAuthModule {
  /**
   * The three boxed-Boolean flags have `is` getters, which Jackson's default naming does not map
   * as properties. The explicit names on the fields keep the keys "registrationEnabled",
   * "passwordRestoreEnabled" and "captchaEnabled".
   */
  @JsonProperty("registrationEnabled")
  private Boolean registrationEnabled;
  @JsonProperty("passwordRestoreEnabled")
  private Boolean passwordRestoreEnabled;
  @JsonProperty("captchaEnabled")
  private Boolean captchaEnabled;
  /**
   * A plain getter, so it needs no annotation. The JSON key is "passwordStrengthPolicy", and null
   * means the value was not given.
   */
  private Integer passwordStrengthPolicy;

  @Override
  public Boolean isRegistrationEnabled() {
    return registrationEnabled;
  }

  public void setRegistrationEnabled(Boolean registrationEnabled) {
    this.registrationEnabled = registrationEnabled;
  }

  @Override
  public Boolean isPasswordRestoreEnabled() {
    return passwordRestoreEnabled;
  }

  public void setPasswordRestoreEnabled(Boolean passwordRestoreEnabled) {
    this.passwordRestoreEnabled = passwordRestoreEnabled;
  }

  @Override
  public Boolean isCaptchaEnabled() {
    return captchaEnabled;
  }

  public void setCaptchaEnabled(Boolean captchaEnabled) {
    this.captchaEnabled = captchaEnabled;
  }

  @Override
  public Integer getPasswordStrengthPolicy() {
    return passwordStrengthPolicy;
  }

  public void setPasswordStrengthPolicy(Integer passwordStrengthPolicy) {
    this.passwordStrengthPolicy = passwordStrengthPolicy;
  }
}
