/*
 * Marks a project role as coming through a project team, holding that team as a ProjectTeamJSON on
 * top of the fields of ProjectRoleSourceJSON.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.security.access.TeamProjectRoleSource;

/**
 * A role held through a project team.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TeamProjectRoleSourceJSON extends ProjectRoleSourceJSON implements TeamProjectRoleSource {
  /**
   * Null until set, and left out of output while null.
   */
  private ProjectTeamJSON team;

  @Override
  public ProjectTeamJSON getTeam() {
    return team;
  }

  public void setTeam(ProjectTeamJSON team) {
    this.team = team;
  }
}
