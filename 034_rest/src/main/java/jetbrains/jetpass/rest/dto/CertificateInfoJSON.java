/*
 * Adds a certificate type string to the inherited KeyStoreJSON.CertificateInfoJSON fields; because
 * both share a simple name, the parent must stay qualified here.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * What a certificate says of itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CertificateInfoJSON extends KeyStoreJSON.CertificateInfoJSON {
  private String certificateType;

  public String getCertificateType() {
    return certificateType;
  }

  public void setCertificateType(String certificateType) {
    this.certificateType = certificateType;
  }
}
