/*
 * A REST data object for a dashboard widget that Jackson reads and writes, ignoring unknown
 * properties on input and omitting null fields on output. The two flags are kept as nullable
 * Booleans, so a flag that was never set stays out of the JSON, while the interface's boolean
 * getters read null as false.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.widget.Widget;

/**
 * A dashboard widget installed in the hub.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WidgetJSON extends UuidJSON implements Widget {
  private String key;
  private String version;
  @JsonProperty
  private Boolean installedFromRepository;
  private UserJSON owner;
  @JsonProperty
  private Boolean disabled;
  private String archiveId;

  @Override
  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  @Override
  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  @Override
  @JsonIgnore
  public boolean isInstalledFromRepository() {
    // Null and false both give false; only an explicit true gives true.
    return Boolean.TRUE.equals(installedFromRepository);
  }

  public void setInstalledFromRepository(Boolean installedFromRepository) {
    this.installedFromRepository = installedFromRepository;
  }

  @Override
  public UserJSON getOwner() {
    return owner;
  }

  public void setOwner(UserJSON owner) {
    this.owner = owner;
  }

  @Override
  @JsonIgnore
  public boolean isDisabled() {
    return Boolean.TRUE.equals(disabled);
  }

  public void setDisabled(Boolean disabled) {
    this.disabled = disabled;
  }

  @Override
  public String getArchiveId() {
    return archiveId;
  }

  public void setArchiveId(String archiveId) {
    this.archiveId = archiveId;
  }
}
