package jetbrains.jetpass.auth.module.openid.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

/**
 * A user's OpenID: the identifier the provider verified, and the address of the user's picture.
 */
public interface OpenIDUserDetails extends UserDetails {
  /**
   * The serializer config passes this identifier's setter as its default selection.
   */
  String getIdentifier();

  String getAvatar();
}
