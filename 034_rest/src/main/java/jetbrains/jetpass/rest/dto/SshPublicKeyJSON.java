/*
 * Holds three strings for a user's SSH public key as a JSON bean: a fingerprint, the key data and
 * the openSshKey form. Each stays null until set, and null ones are left out of output.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.authority.SshPublicKey;

/**
 * A public SSH key of a user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SshPublicKeyJSON implements SshPublicKey {
  /**
   * No field is derived from another; each is set on its own, so this class does not keep them
   * consistent.
   */
  private String fingerPrint;
  private String data;
  private String openSshKey;

  @Override
  public String getFingerPrint() {
    return fingerPrint;
  }

  public void setFingerPrint(String fingerPrint) {
    this.fingerPrint = fingerPrint;
  }

  @Override
  public String getData() {
    return data;
  }

  public void setData(String data) {
    this.data = data;
  }

  @Override
  public String getOpenSshKey() {
    return openSshKey;
  }

  public void setOpenSshKey(String openSshKey) {
    this.openSshKey = openSshKey;
  }
}
