/*
 * Holds a project team as an authority holder: its groups, the users added to it directly, the
 * full member list with per-member detail, a member count and the owning project. The Iterable
 * getters hand back the stored objects through unchecked casts to the interface element types. The
 * count follows the boxed-field pattern, with 0 as its default.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.api.authority.ProjectTeamMember;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;

/**
 * The team of a project: its own users and groups.
 */
@SuppressWarnings("unchecked")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ProjectTeamJSON extends AuthorityHolderJSON implements ProjectTeam {
  private Iterable<UserGroupJSON> groups;
  private Iterable<UserJSON> ownUsers;
  /**
   * ownUsers holds plain UserJSON entries, while these are ProjectTeamMemberJSON, which add the
   * team groups and the own-user flag for each member.
   */
  private Iterable<ProjectTeamMemberJSON> users;
  @JsonProperty
  private Integer userCount;
  private ProjectJSON project;

  @Override
  public Iterable<UserGroup> getGroups() {
    return (Iterable<UserGroup>) (Iterable<?>) groups;
  }

  public void setGroups(Iterable<UserGroupJSON> groups) {
    this.groups = groups;
  }

  @Override
  public Iterable<User> getOwnUsers() {
    return (Iterable<User>) (Iterable<?>) ownUsers;
  }

  public void setOwnUsers(Iterable<UserJSON> ownUsers) {
    this.ownUsers = ownUsers;
  }

  @Override
  public Iterable<ProjectTeamMember> getUsers() {
    return (Iterable<ProjectTeamMember>) (Iterable<?>) users;
  }

  public void setUsers(Iterable<ProjectTeamMemberJSON> users) {
    this.users = users;
  }

  @Override
  @JsonIgnore
  public int getUserCount() {
    // Returns the stored count, not a count of users; with no userCount in the JSON this is 0 even
    // if users is filled.
    return userCount != null ? userCount : 0;
  }

  public void setUserCount(Integer userCount) {
    this.userCount = userCount;
  }

  @Override
  public ProjectJSON getProject() {
    return project;
  }

  public void setProject(ProjectJSON project) {
    this.project = project;
  }
}
