/*
 * Holds a SAML user's name id and login for Jackson: unknown input properties are ignored, null
 * fields are left out of the output, and the setters fill what the SamlUserDetails getters return.
 */
package jetbrains.jetpass.auth.module.saml.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.saml.rest.client.api.SamlUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * A user's account at a SAML identity provider.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SamldetailsJSON extends DetailsJSON implements SamlUserDetails {
  private String nameId;
  private String login;

  @Override
  public String getNameId() {
    return nameId;
  }

  public void setNameId(String nameId) {
    this.nameId = nameId;
  }

  @Override
  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }
}
