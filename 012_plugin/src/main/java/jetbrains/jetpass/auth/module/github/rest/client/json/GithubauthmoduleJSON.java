/*
 * JSON form of a GitHub module for the REST layer: Jackson fills the scope and allowed
 * organizations through the setters, ignores unknown properties when reading and leaves out null
 * ones when writing.
 */
package jetbrains.jetpass.auth.module.github.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import java.util.ArrayList;
import java.util.List;
import jetbrains.jetpass.auth.module.github.rest.client.api.GithubAuthModule;
import jetbrains.jetpass.auth.module.rest.client.json.Externaloauth2moduleJSON;

/**
 * A module that logs users in with their GitHub accounts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GithubauthmoduleJSON extends Externaloauth2moduleJSON implements GithubAuthModule {
  private String scope;
  private List<String> allowedOrganizations;

  @Override
  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  @Override
  public List<String> getAllowedOrganizations() {
    return allowedOrganizations;
  }

  /**
   * Copies any Iterable into a new ArrayList, so later changes to the argument do not reach this
   * object; null stays null rather than becoming an empty list.
   */
  public void setAllowedOrganizations(Iterable<String> allowedOrganizations) {
    if (allowedOrganizations == null) {
      this.allowedOrganizations = null;
    } else {
      this.allowedOrganizations = new ArrayList<>();
      allowedOrganizations.forEach(this.allowedOrganizations::add);
    }
  }
}
