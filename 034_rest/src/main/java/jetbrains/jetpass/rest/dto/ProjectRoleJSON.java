/*
 * Links a role to the project it applies in and the project team that holds it, each as a nested
 * DTO returned as set.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.security.ProjectRole;

/**
 * A role held in a project.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProjectRoleJSON extends UuidJSON implements ProjectRole {
  /**
   * The three links are independent fields; nothing here checks that the team belongs to the same
   * project.
   */
  private RoleJSON role;
  private ProjectJSON project;
  private ProjectTeamJSON team;

  @Override
  public RoleJSON getRole() {
    return role;
  }

  public void setRole(RoleJSON role) {
    this.role = role;
  }

  @Override
  public ProjectJSON getProject() {
    return project;
  }

  public void setProject(ProjectJSON project) {
    this.project = project;
  }

  @Override
  public ProjectTeamJSON getTeam() {
    return team;
  }

  public void setTeam(ProjectTeamJSON team) {
    this.team = team;
  }
}
