/*
 * JSON form of password login details that adds a login name to the fields it inherits. Null login
 * means it was not given.
 */
package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.core.rest.client.api.LoginUserDetails;

/**
 * Password login by a login name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LoginuserdetailsJSON extends BasecoreuserdetailsJSON implements LoginUserDetails {
  private String login;

  @Override
  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }
}
