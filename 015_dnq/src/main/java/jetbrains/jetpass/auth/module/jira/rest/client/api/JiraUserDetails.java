package jetbrains.jetpass.auth.module.jira.rest.client.api;

import jetbrains.jetpass.api.authority.details.UserDetails;

/**
 * A user's account on a Jira server: the login there (the full name is the Jira display name).
 */
public interface JiraUserDetails extends UserDetails {
  /**
   * Identifies the account on the Jira server; it is kept apart from the full name.
   */
  String getLogin();
}
