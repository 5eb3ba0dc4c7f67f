/*
 * Carries the request-rate limits as one settings kind, so it also inherits the slots and ids of
 * SettingsJSON. The four numbers are kept boxed: the annotated fields carry them in JSON, so an
 * unset one is absent, while the ignored int getters return 0 in its place. The override token and
 * trusted keys are plain nullable properties.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.settings.ThrottlingSettings;

/**
 * How the hub limits the rate of requests.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ThrottlingSettingsJSON extends SettingsJSON implements ThrottlingSettings {
  /**
   * For example, input without requestRateThreshold leaves this field null, and
   * getRequestRateThreshold() then returns 0; this class gives 0 no special meaning.
   */
  @JsonProperty
  private Integer requestRateThreshold;
  @JsonProperty
  private Integer requestRateCheckInterval;
  private String overrideToken;
  @JsonProperty
  private Integer blockedPermanentlyMinutes;
  @JsonProperty
  private Integer blockedTemporarilyMinutes;
  /**
   * Kept as the iterable that was set, not copied, so later changes to that collection show here.
   */
  private Iterable<String> trustedKeys;

  @Override
  @JsonIgnore
  public int getRequestRateThreshold() {
    return requestRateThreshold != null ? requestRateThreshold : 0;
  }

  public void setRequestRateThreshold(Integer requestRateThreshold) {
    this.requestRateThreshold = requestRateThreshold;
  }

  @Override
  @JsonIgnore
  public int getRequestRateCheckInterval() {
    return requestRateCheckInterval != null ? requestRateCheckInterval : 0;
  }

  public void setRequestRateCheckInterval(Integer requestRateCheckInterval) {
    this.requestRateCheckInterval = requestRateCheckInterval;
  }

  @Override
  public String getOverrideToken() {
    return overrideToken;
  }

  public void setOverrideToken(String overrideToken) {
    this.overrideToken = overrideToken;
  }

  @Override
  @JsonIgnore
  public int getBlockedPermanentlyMinutes() {
    return blockedPermanentlyMinutes != null ? blockedPermanentlyMinutes : 0;
  }

  public void setBlockedPermanentlyMinutes(Integer blockedPermanentlyMinutes) {
    this.blockedPermanentlyMinutes = blockedPermanentlyMinutes;
  }

  @Override
  @JsonIgnore
  public int getBlockedTemporarilyMinutes() {
    return blockedTemporarilyMinutes != null ? blockedTemporarilyMinutes : 0;
  }

  public void setBlockedTemporarilyMinutes(Integer blockedTemporarilyMinutes) {
    this.blockedTemporarilyMinutes = blockedTemporarilyMinutes;
  }

  @Override
  public Iterable<String> getTrustedKeys() {
    return trustedKeys;
  }

  public void setTrustedKeys(Iterable<String> trustedKeys) {
    this.trustedKeys = trustedKeys;
  }
}
