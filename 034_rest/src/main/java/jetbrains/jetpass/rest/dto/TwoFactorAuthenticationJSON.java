/*
 * Adds an enabled flag to the secret fields of TwoFactorAuthenticationSecretJSON, so one JSON
 * object carries a user's two-factor state together with its secret.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.totp.TwoFactorAuthentication;

/**
 * A user's two-factor authentication.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TwoFactorAuthenticationJSON extends TwoFactorAuthenticationSecretJSON implements TwoFactorAuthentication {
  /**
   * The field carries the flag in JSON and stays null when unset; isEnabled reads null as false.
   */
  @JsonProperty
  private Boolean enabled;

  @Override
  @JsonIgnore
  public boolean isEnabled() {
    return Boolean.TRUE.equals(enabled);
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }
}
