/*
 * Jackson DTO for a client certificate's details. Unknown JSON fields are ignored on reading, and
 * null fields are left out on writing. The thumbprint is kept exactly as given; no lowercasing
 * happens in this class.
 */
package jetbrains.jetpass.auth.module.clientcert.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.clientcert.rest.client.api.ClientCertificateUserDetails;
import jetbrains.jetpass.rest.dto.DetailsJSON;

/**
 * A client certificate a user logs in with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClientcertificatedetailsJSON extends DetailsJSON implements ClientCertificateUserDetails {
  /**
   * Null when the request did not include a thumbprint.
   */
  private String thumbprint;
  private String commonName;

  @Override
  public String getThumbprint() {
    return thumbprint;
  }

  public void setThumbprint(String thumbprint) {
    this.thumbprint = thumbprint;
  }

  @Override
  public String getCommonName() {
    return commonName;
  }

  public void setCommonName(String commonName) {
    this.commonName = commonName;
  }
}
