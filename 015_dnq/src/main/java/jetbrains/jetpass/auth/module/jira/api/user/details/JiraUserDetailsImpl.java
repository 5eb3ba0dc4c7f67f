package jetbrains.jetpass.auth.module.jira.api.user.details;

import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails;
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl;

/**
 * Jira user details as the Jira server or the stored JSON gives them.
 */
public class JiraUserDetailsImpl extends BaseUserDetailsImpl implements JiraUserDetails {
  /**
   * The login on the Jira server; the Jira display name goes into the full name instead.
   */
  private String login;

  @Override
  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }
}
