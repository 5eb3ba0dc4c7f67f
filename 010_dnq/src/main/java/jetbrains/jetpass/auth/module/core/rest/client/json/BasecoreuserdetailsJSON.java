/*
 * Abstract JSON base shared by the email and login password details. It holds the password being
 * set, the change-required flag, the Jabber contact and the origin service. Unknown fields are
 * ignored on reading, and nulls are omitted on writing.
 */
package jetbrains.jetpass.auth.module.core.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.core.rest.client.api.BaseCoreUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;
import jetbrains.jetpass.rest.dto.JabberJSON;
import jetbrains.jetpass.rest.dto.ServiceJSON;

/**
 * A user's password login of the built-in module.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public abstract class BasecoreuserdetailsJSON extends DetailsJSON implements BaseCoreUserDetails {
  /**
   * Declared as PasswordJSON, so the "type" property handled there picks the concrete password
   * class when reading.
   */
  private PasswordJSON password;
  /**
   * Jackson's default naming does not treat an `is` getter returning a boxed Boolean as a
   * property, so this annotated field carries the "passwordChangeRequired" key.
   */
  @JsonProperty("passwordChangeRequired")
  private Boolean passwordChangeRequired;
  private JabberJSON jabber;
  private ServiceJSON originService;

  @Override
  public PasswordJSON getPassword() {
    return password;
  }

  public void setPassword(PasswordJSON password) {
    this.password = password;
  }

  @Override
  public Boolean isPasswordChangeRequired() {
    return passwordChangeRequired;
  }

  public void setPasswordChangeRequired(Boolean passwordChangeRequired) {
    this.passwordChangeRequired = passwordChangeRequired;
  }

  @Override
  public JabberJSON getJabber() {
    return jabber;
  }

  public void setJabber(JabberJSON jabber) {
    this.jabber = jabber;
  }

  @Override
  public ServiceJSON getOriginService() {
    return originService;
  }

  public void setOriginService(ServiceJSON originService) {
    this.originService = originService;
  }
}
