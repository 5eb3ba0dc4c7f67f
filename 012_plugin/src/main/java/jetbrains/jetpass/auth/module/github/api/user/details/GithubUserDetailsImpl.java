/*
 * Plain data holder for a GitHub account read from the GitHub API. It adds only the login to the
 * base user details.
 */
package jetbrains.jetpass.auth.module.github.api.user.details;

import jetbrains.jetpass.auth.module.github.rest.client.api.GithubUserDetails;
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl;

/**
 * A GitHub account as GitHub describes it.
 */
public class GithubUserDetailsImpl extends BaseUserDetailsImpl implements GithubUserDetails {
  private String login;

  @Override
  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }
}
