/*
 * Carries a certificate fingerprint as a type and a value, plus separate md5 and sha1 strings. All
 * are copied as given; nothing here computes or checks a digest.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.ssl.Fingerprint;

/**
 * A fingerprint of a certificate.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FingerprintJSON implements Fingerprint {
  private String type;
  private String value;
  /**
   * Not part of the Fingerprint interface, so these strings reach JSON only through this class.
   */
  private String md5;
  private String sha1;

  @Override
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  @Override
  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public String getMd5() {
    return md5;
  }

  public void setMd5(String md5) {
    this.md5 = md5;
  }

  public String getSha1() {
    return sha1;
  }

  public void setSha1(String sha1) {
    this.sha1 = sha1;
  }
}
