/*
 * Holds a user's OpenID identifier and avatar for Jackson: unknown input properties are ignored
 * and null fields are left out of the output, and the setters fill what the OpenIDUserDetails
 * getters return.
 */
package jetbrains.jetpass.auth.module.openid.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * A user's OpenID.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OpeniddetailsJSON extends DetailsJSON implements OpenIDUserDetails {
  /**
   * Stays null until set, and is then omitted from the written JSON.
   */
  private String identifier;
  private String avatar;

  @Override
  public String getIdentifier() {
    return identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  @Override
  public String getAvatar() {
    return avatar;
  }

  public void setAvatar(String avatar) {
    this.avatar = avatar;
  }
}
