/*
 * Marks a project role as held through a group, adding that group to the fields of
 * ProjectRoleSourceJSON.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.security.access.GroupProjectRoleSource;

/**
 * A role held through a group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GroupProjectRoleSourceJSON extends ProjectRoleSourceJSON implements GroupProjectRoleSource {
  /**
   * Null when unset, and then left out of the written JSON.
   */
  private UserGroupJSON group;

  @Override
  public UserGroupJSON getGroup() {
    return group;
  }

  public void setGroup(UserGroupJSON group) {
    this.group = group;
  }
}
