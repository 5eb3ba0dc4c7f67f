package jetbrains.jetpass.auth.module.clientcert.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.clientcert.rest.client.api.ClientCertificateAuthModule;
import java.util.List;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;
import jetbrains.jetpass.rest.dto.CertificateJSON;

/**
 * A module that logs users in by their client certificates.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientcertificateauthmoduleJSON extends AuthmoduleJSON implements ClientCertificateAuthModule {
  /**
   * The getter is ignored, so this annotation keeps the field readable and writable in JSON. The
   * field stays null when not given.
   */
  @JsonProperty
  private Boolean allowedCreateNewUsers;
  private String emailRdn;
  /**
   * Null when not given. It is left out of the JSON then.
   */
  private List<CertificateJSON> trustedIssuers;

  @Override
  @JsonIgnore
  public boolean isAllowedCreateNewUsers() {
    // Null, meaning not given, counts as false.
    return Boolean.TRUE.equals(allowedCreateNewUsers);
  }

  public void setAllowedCreateNewUsers(Boolean allowedCreateNewUsers) {
    this.allowedCreateNewUsers = allowedCreateNewUsers;
  }

  @Override
  public String getEmailRdn() {
    return emailRdn;
  }

  public void setEmailRdn(String emailRdn) {
    this.emailRdn = emailRdn;
  }

  /**
   * The certificates of the issuers whose client certificates the module takes (their name and
   * Base64 data); given, they replace the module's.
   */
  public List<CertificateJSON> getTrustedIssuers() {
    return trustedIssuers;
  }

  public void setTrustedIssuers(List<CertificateJSON> trustedIssuers) {
    this.trustedIssuers = trustedIssuers;
  }
}
