/*
 * JSON form of a JBAAuthModule: Jackson fills and reads it through the getter and setter pairs
 * here and in Externaloauth2moduleJSON, skipping unknown fields on read and leaving out null ones
 * on write.
 */
package jetbrains.jetpass.auth.module.jba.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAAuthModule;
import jetbrains.jetpass.auth.module.rest.client.json.Externaloauth2moduleJSON;

/**
 * A module that logs users in with their accounts at the account service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JbaauthmoduleJSON extends Externaloauth2moduleJSON implements JBAAuthModule {
  /**
   * Stays null until set, so written JSON then has no such field.
   */
  private String changePasswordUri;

  @Override
  public String getChangePasswordUri() {
    return changePasswordUri;
  }

  public void setChangePasswordUri(String changePasswordUri) {
    this.changePasswordUri = changePasswordUri;
  }
}
