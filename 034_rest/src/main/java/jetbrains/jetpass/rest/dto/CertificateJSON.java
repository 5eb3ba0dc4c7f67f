/*
 * Carries a named certificate with its data, a disabled flag, a type and a parsed info object, on
 * top of the id fields from UuidJSON. Null fields are not written, and unknown input properties
 * are ignored.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.ssl.Certificate;

/**
 * A trusted SSL certificate.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CertificateJSON extends UuidJSON implements Certificate {
  private String name;
  private String data;
  /**
   * Serialized from the field, since isDisabled is ignored; a missing value stays absent in the
   * output.
   */
  @JsonProperty
  private Boolean disabled;
  private String certificateType;
  private CertificateInfoJSON info;

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  @Override
  @JsonIgnore
  public boolean isDisabled() {
    // Unset and false both give false, so callers through the Certificate interface never see
    // null.
    return Boolean.TRUE.equals(disabled);
  }

  public void setDisabled(Boolean disabled) {
    this.disabled = disabled;
  }

  public String getCertificateType() {
    return certificateType;
  }

  public void setCertificateType(String certificateType) {
    this.certificateType = certificateType;
  }

  public CertificateInfoJSON getInfo() {
    return info;
  }

  public void setInfo(CertificateInfoJSON info) {
    this.info = info;
  }
}
