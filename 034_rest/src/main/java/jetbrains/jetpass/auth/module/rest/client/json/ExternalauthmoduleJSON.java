/*
 * Jackson data holder for the settings that every outside-system module shares, which the OAuth
 * 2.0 and password module holders extend. The two flags are boxed in JSON but read as primitives
 * through the interface, and the other fields pass through as set.
 */
package jetbrains.jetpass.auth.module.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.auth.module.rest.client.api.ExternalAuthModule;
import jetbrains.jetpass.rest.dto.AuthmoduleJSON;

/**
 * An auth module that asks an outside system.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExternalauthmoduleJSON extends AuthmoduleJSON implements ExternalAuthModule {
  /**
   * The getter below is ignored by Jackson, so this annotation makes the field itself the JSON
   * property for both reading and writing.
   */
  @JsonProperty
  private Boolean allowedCreateNewUsers;
  @JsonProperty
  private Boolean enabled;
  private String url;
  private String serverUrl;
  /**
   * May be null when the JSON has no mappings; callers of the getter get it as set.
   */
  private Iterable<AuthModuleGroupMappingJSON> groupMappings;

  @Override
  @JsonIgnore
  public boolean isAllowedCreateNewUsers() {
    // Null and false both give false, so a module whose JSON lacks the flag does not allow new
    // users.
    return Boolean.TRUE.equals(allowedCreateNewUsers);
  }

  public void setAllowedCreateNewUsers(Boolean allowedCreateNewUsers) {
    this.allowedCreateNewUsers = allowedCreateNewUsers;
  }

  @Override
  @JsonIgnore
  public boolean isEnabled() {
    // A missing flag reads as disabled.
    return Boolean.TRUE.equals(enabled);
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  @Override
  public String getServerUrl() {
    return serverUrl;
  }

  public void setServerUrl(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  @Override
  public Iterable<AuthModuleGroupMappingJSON> getGroupMappings() {
    return groupMappings;
  }

  public void setGroupMappings(Iterable<AuthModuleGroupMappingJSON> groupMappings) {
    this.groupMappings = groupMappings;
  }
}
