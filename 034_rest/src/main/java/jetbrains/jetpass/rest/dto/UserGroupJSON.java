/*
 * Carries a user group as JSON, adding to the fields of AuthorityHolderJSON its members, project,
 * description, icon, flags, place in a group tree and teams. The collection getters return the
 * stored iterables retyped through an unchecked cast, while parent is returned as the concrete
 * class. Interface flags are boxed fields read as false when null. implicit and queriedSingleton
 * are extra properties outside the interface, exposed as plain nullable Booleans.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import jetbrains.jetpass.api.authority.ProjectTeam;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.authority.UserGroup;

/**
 * A group of users.
 */
@SuppressWarnings("unchecked")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserGroupJSON extends AuthorityHolderJSON implements UserGroup {
  /**
   * ownUsers and users are separate lists, each set on its own; nothing here derives one from the
   * other, or userCount from either.
   */
  private Iterable<UserJSON> ownUsers;
  private Iterable<UserJSON> users;
  private Integer userCount;
  private ProjectJSON project;
  private String description;
  private String iconUrl;
  /**
   * Each annotated flag field carries its value in JSON, so unset flags are absent from output;
   * the matching is-getters are ignored by Jackson and read null as false.
   */
  @JsonProperty
  private Boolean autoJoin;
  @JsonProperty
  private Boolean requiredTwoFactorAuthentication;
  @JsonProperty
  private Boolean allUsers;
  /**
   * parent and subgroups are set independently, so this class does not keep a child's parent in
   * step with that parent's subgroups.
   */
  private UserGroupJSON parent;
  private Iterable<UserGroupJSON> subgroups;
  private Iterable<ProjectTeamJSON> teams;
  private Boolean implicit;
  private Boolean queriedSingleton;

  @Override
  public Iterable<User> getOwnUsers() {
    return (Iterable<User>) (Iterable<?>) ownUsers;
  }

  public void setOwnUsers(Iterable<UserJSON> ownUsers) {
    this.ownUsers = ownUsers;
  }

  @Override
  public Iterable<User> getUsers() {
    // The double cast through Iterable<?> changes only the static type; the same object is
    // returned, and a null field gives null.
    return (Iterable<User>) (Iterable<?>) users;
  }

  public void setUsers(Iterable<UserJSON> users) {
    this.users = users;
  }

  @Override
  public Integer getUserCount() {
    return userCount;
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

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String getIconUrl() {
    return iconUrl;
  }

  public void setIconUrl(String iconUrl) {
    this.iconUrl = iconUrl;
  }

  @Override
  @JsonIgnore
  public boolean isAutoJoin() {
    return Boolean.TRUE.equals(autoJoin);
  }

  public void setAutoJoin(Boolean autoJoin) {
    this.autoJoin = autoJoin;
  }

  @Override
  @JsonIgnore
  public boolean isRequiredTwoFactorAuthentication() {
    return Boolean.TRUE.equals(requiredTwoFactorAuthentication);
  }

  public void setRequiredTwoFactorAuthentication(Boolean requiredTwoFactorAuthentication) {
    this.requiredTwoFactorAuthentication = requiredTwoFactorAuthentication;
  }

  @Override
  @JsonIgnore
  public boolean isAllUsers() {
    return Boolean.TRUE.equals(allUsers);
  }

  public void setAllUsers(Boolean allUsers) {
    this.allUsers = allUsers;
  }

  @Override
  public UserGroupJSON getParent() {
    return parent;
  }

  public void setParent(UserGroupJSON parent) {
    this.parent = parent;
  }

  @Override
  public Iterable<UserGroup> getSubgroups() {
    return (Iterable<UserGroup>) (Iterable<?>) subgroups;
  }

  public void setSubgroups(Iterable<UserGroupJSON> subgroups) {
    this.subgroups = subgroups;
  }

  @Override
  public Iterable<ProjectTeam> getTeams() {
    return (Iterable<ProjectTeam>) (Iterable<?>) teams;
  }

  public void setTeams(Iterable<ProjectTeamJSON> teams) {
    this.teams = teams;
  }

  /**
   * implicit and queriedSingleton are not in the UserGroup interface; they reach JSON only through
   * these getters and setters.
   */
  public Boolean getImplicit() {
    return implicit;
  }

  public void setImplicit(Boolean implicit) {
    this.implicit = implicit;
  }

  public Boolean getQueriedSingleton() {
    return queriedSingleton;
  }

  public void setQueriedSingleton(Boolean queriedSingleton) {
    this.queriedSingleton = queriedSingleton;
  }
}
