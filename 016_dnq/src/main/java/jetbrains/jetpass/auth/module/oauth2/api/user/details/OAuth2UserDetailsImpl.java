/*
 * Plain holder of an OAuth 2.0 account: OAuth2API.getUserDetails fills identifier and avatar
 * through these setters, next to the name, email and module inherited from BaseUserDetailsImpl.
 */
package jetbrains.jetpass.auth.module.oauth2.api.user.details;

import jetbrains.jetpass.auth.module.oauth2.rest.client.api.OAuth2UserDetails;
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl;

/**
 * An account as the OAuth 2.0 server's user info describes it.
 */
public class OAuth2UserDetailsImpl extends BaseUserDetailsImpl implements OAuth2UserDetails {
  private String identifier;
  /**
   * Already a full URL when OAuth2API resolved it against a picture URL pattern; otherwise the raw
   * user info value.
   */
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
