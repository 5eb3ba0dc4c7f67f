/*
 * JSON form of JiraUserDetails: the login joins the fields of DetailsJSON, unknown fields are
 * skipped on read and null ones are left out on write.
 */
package jetbrains.jetpass.auth.module.jira.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.jira.rest.client.api.JiraUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * A user's Jira account.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class JiradetailsJSON extends DetailsJSON implements JiraUserDetails {
  /**
   * Left out of written JSON while null.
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
