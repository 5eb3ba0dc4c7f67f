/*
 * JSON form of OAuth2UserDetails, bound to it by OAuth2AuthSerializerConfig: identifier and avatar
 * join the fields of DetailsJSON, unknown fields are skipped on read and null ones are left out on
 * write.
 */
package jetbrains.jetpass.auth.module.oauth2.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * A user's account at an OAuth 2.0 server.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Oauth2detailsJSON extends DetailsJSON implements OAuth2UserDetails {
  /**
   * OAuth2UserDetailsSerializer needs this non-empty to store an account.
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
