/*
 * JSON form of a Google module, adding the domain that new users' email addresses may be limited
 * to; Jackson ignores unknown properties on reading and leaves the domain out when it is null.
 */
package jetbrains.jetpass.auth.module.google.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.google.rest.client.api.GoogleAuthModule;
import jetbrains.jetpass.auth.module.rest.client.json.Externaloauth2moduleJSON;

/**
 * A module that logs users in with their Google accounts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GoogleauthmoduleJSON extends Externaloauth2moduleJSON implements GoogleAuthModule {
  private String newUserRestrictDomain;

  @Override
  public String getNewUserRestrictDomain() {
    return newUserRestrictDomain;
  }

  public void setNewUserRestrictDomain(String newUserRestrictDomain) {
    this.newUserRestrictDomain = newUserRestrictDomain;
  }
}
