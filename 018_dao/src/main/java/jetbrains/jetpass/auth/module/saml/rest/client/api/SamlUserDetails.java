package jetbrains.jetpass.auth.module.saml.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

/**
 * A user's account at a SAML identity provider.
 */
public interface SamlUserDetails extends UserDetails {
  String getNameId();

  /**
   * May be null; a new user's login then comes from the name id.
   */
  String getLogin();
}
