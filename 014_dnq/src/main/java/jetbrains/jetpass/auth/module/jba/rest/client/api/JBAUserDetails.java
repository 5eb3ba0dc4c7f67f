package jetbrains.jetpass.auth.module.jba.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

/**
 * A user's account at the account service: the login there.
 */
public interface JBAUserDetails extends UserDetails {
  /**
   * The lookup key within the module. Creation refuses an empty one.
   */
  String getLogin();
}
