package jetbrains.jetpass.auth.module.oauth2.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

/**
 * A user's account at an OAuth 2.0 server: its id there and the address of its picture.
 */
public interface OAuth2UserDetails extends UserDetails {
  String getIdentifier();

  /**
   * Already resolved against the module's picture URL pattern when the module has one.
   */
  String getAvatar();
}
