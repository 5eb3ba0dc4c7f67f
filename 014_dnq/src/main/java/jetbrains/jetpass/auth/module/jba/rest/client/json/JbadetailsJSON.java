/*
 * JSON form of JBAUserDetails: the login joins the fields of DetailsJSON, unknown fields are
 * skipped on read and null ones are left out on write.
 */
package jetbrains.jetpass.auth.module.jba.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.jba.rest.client.api.JBAUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * A user's account at the account service.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JbadetailsJSON extends DetailsJSON implements JBAUserDetails {
  /**
   * Null when the read JSON has no login.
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
