/*
 * Plain holder of an OpenID account: identifier and avatar are set through these setters, next to
 * the name and email inherited from BaseUserDetailsImpl, and served back through the
 * OpenIDUserDetails getters.
 */
package jetbrains.jetpass.auth.module.openid.api.user.details;

import jetbrains.jetpass.auth.module.openid.rest.client.api.OpenIDUserDetails;
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl;

/**
 * An OpenID as the provider's positive assertion describes it.
 */
public class OpenIDUserDetailsImpl extends BaseUserDetailsImpl implements OpenIDUserDetails {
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
