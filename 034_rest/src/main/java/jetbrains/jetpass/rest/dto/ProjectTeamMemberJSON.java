/*
 * Extends the user DTO with two team facts: which of the team's groups bring this user in, and
 * whether the user was added to the team directly.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.ProjectTeamMember;
import jetbrains.jetpass.api.authority.UserGroup;

/**
 * A user of a project team, and the team's groups that hold the user.
 */
@SuppressWarnings("unchecked")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProjectTeamMemberJSON extends UserJSON implements ProjectTeamMember {
  /**
   * Returned through an unchecked wildcard cast as Iterable<UserGroup>; null when not set.
   */
  private Iterable<UserGroupJSON> teamGroups;
  @JsonProperty
  private Boolean teamOwnUser;

  @Override
  public Iterable<UserGroup> getTeamGroups() {
    return (Iterable<UserGroup>) (Iterable<?>) teamGroups;
  }

  public void setTeamGroups(Iterable<UserGroupJSON> teamGroups) {
    this.teamGroups = teamGroups;
  }

  @Override
  @JsonIgnore
  public boolean isTeamOwnUser() {
    // A missing or null flag reads as false, that is, not a direct member.
    return Boolean.TRUE.equals(teamOwnUser);
  }

  public void setTeamOwnUser(Boolean teamOwnUser) {
    this.teamOwnUser = teamOwnUser;
  }
}
