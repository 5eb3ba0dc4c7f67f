package jetbrains.jetpass.auth.module.github.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

/**
 * A user's GitHub account: the login there.
 */
public interface GithubUserDetails extends UserDetails {
  /**
   * The account's GitHub username, as distinct from its full name.
   */
  String getLogin();
}
