/*
 * Describes a switchable hub feature: a key, a name and a description, whether changing it needs a
 * restart, and whether it is on, plus the id fields from UuidJSON. The two flags are boxed fields
 * written as stored, and their getters return false when they are unset.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.feature.HubFeature;

/**
 * A feature of the hub that can be turned on or off.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class HubFeatureJSON extends UuidJSON implements HubFeature {
  /**
   * Separate from name; both are plain strings with no format check here.
   */
  private String key;
  private String name;
  private String description;
  @JsonProperty
  private Boolean restartRequired;
  @JsonProperty
  private Boolean enabled;

  @Override
  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  @JsonIgnore
  public boolean isRestartRequired() {
    return Boolean.TRUE.equals(restartRequired);
  }

  public void setRestartRequired(Boolean restartRequired) {
    this.restartRequired = restartRequired;
  }

  @Override
  @JsonIgnore
  public boolean isEnabled() {
    // Unset counts as off: null and false both give false.
    return Boolean.TRUE.equals(enabled);
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }
}
