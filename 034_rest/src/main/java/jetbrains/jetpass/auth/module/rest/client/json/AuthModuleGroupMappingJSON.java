/*
 * Jackson data holder for one group mapping, read through the AuthModuleGroupMapping interface
 * with plain getters and setters over three fields; unknown JSON properties are skipped on reading
 * and null fields are left out on writing.
 */
package jetbrains.jetpass.auth.module.rest.client.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.auth.module.rest.client.api.AuthModuleGroupMapping;
import jetbrains.jetpass.rest.dto.UserGroupJSON;
import jetbrains.jetpass.rest.dto.UuidJSON;

/**
 * Users of the outside system's group of this name go into the hub group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthModuleGroupMappingJSON extends UuidJSON implements AuthModuleGroupMapping {
  /**
   * The module type is the same one that lists these mappings in its groupMappings, so a module
   * and its mappings can refer to each other.
   */
  private ExternalauthmoduleJSON authModule;
  /**
   * Kept exactly as set, with no trimming or case folding here.
   */
  private String externalGroupName;
  private UserGroupJSON group;

  @Override
  public ExternalauthmoduleJSON getAuthModule() {
    return authModule;
  }

  public void setAuthModule(ExternalauthmoduleJSON authModule) {
    this.authModule = authModule;
  }

  @Override
  public String getExternalGroupName() {
    return externalGroupName;
  }

  public void setExternalGroupName(String externalGroupName) {
    this.externalGroupName = externalGroupName;
  }

  @Override
  public UserGroupJSON getGroup() {
    return group;
  }

  public void setGroup(UserGroupJSON group) {
    this.group = group;
  }
}
