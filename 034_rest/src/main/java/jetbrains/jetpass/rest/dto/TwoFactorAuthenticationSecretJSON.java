/*
 * Holds a two-factor secret key, its QR code URI, scratch codes and a failed-attempt count as
 * JSON. Scratch codes are copied into a list when set. The counter is boxed, so an unset one is
 * omitted from output but reads as 0 through the interface.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.ArrayList;
import java.util.List;
import jetbrains.jetpass.api.authority.totp.TwoFactorAuthenticationSecret;

/**
 * The secret of a user's two-factor authentication, as it is being set up.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TwoFactorAuthenticationSecretJSON implements TwoFactorAuthenticationSecret {
  private String secretKey;
  private String qrCodeUri;
  private List<Integer> scratchCodes;
  @JsonProperty
  private Integer failedAttemptsCounter;

  @Override
  public String getSecretKey() {
    return secretKey;
  }

  public void setSecretKey(String secretKey) {
    this.secretKey = secretKey;
  }

  @Override
  public String getQrCodeUri() {
    return qrCodeUri;
  }

  public void setQrCodeUri(String qrCodeUri) {
    this.qrCodeUri = qrCodeUri;
  }

  @Override
  public List<Integer> getScratchCodes() {
    return scratchCodes;
  }

  public void setScratchCodes(Iterable<Integer> scratchCodes) {
    // A null argument keeps the field null; otherwise a fresh ArrayList receives each code in
    // iteration order, so a set of three codes becomes a three-element list, and later changes to
    // the argument no longer reach this object.
    this.scratchCodes = scratchCodes == null ? null : new ArrayList<>();
    if (scratchCodes != null) {
      scratchCodes.forEach(this.scratchCodes::add);
    }
  }

  @Override
  @JsonIgnore
  public int getFailedAttemptsCounter() {
    return failedAttemptsCounter != null ? failedAttemptsCounter : 0;
  }

  public void setFailedAttemptsCounter(Integer failedAttemptsCounter) {
    this.failedAttemptsCounter = failedAttemptsCounter;
  }
}
