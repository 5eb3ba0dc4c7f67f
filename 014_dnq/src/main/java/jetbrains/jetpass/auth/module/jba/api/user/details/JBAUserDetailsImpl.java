/*
 * In-memory account details that the login handler builds from the service's user data, adding the
 * login to the common details; the login stays null when none is sent.
 */
package jetbrains.jetpass.auth.module.jba.api.user.details;

import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAUserDetails;
import jetbrains.jetpass.pojo.api.authority.BaseUserDetailsImpl;

/**
 * An account as the account service describes it.
 */
public class JBAUserDetailsImpl extends BaseUserDetailsImpl implements JBAUserDetails {
  private String login;

  @Override
  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }
}
