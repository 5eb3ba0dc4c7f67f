/*
 * Holds a team as JSON: the projects and users it lists, plus two totals that are stored as given,
 * not counted from the lists. The list getters return the stored iterables retyped to the
 * interface element types.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.authority.User;
import jetbrains.jetpass.api.security.Project;
import jetbrains.jetpass.api.security.Team;

/**
 * The projects and users of a team, with the totals of its groups and users.
 */
@SuppressWarnings("unchecked")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TeamJSON implements Team {
  private Iterable<ProjectJSON> projects;
  private Iterable<UserJSON> users;
  /**
   * The totals are boxed, so null is possible and is omitted from output; nothing here keeps them
   * equal to the sizes of the lists.
   */
  private Integer groupsTotal;
  private Integer usersTotal;

  @Override
  public Iterable<Project> getProjects() {
    // Returns the same object as the field; the unchecked double cast only changes its static
    // type.
    return (Iterable<Project>) (Iterable<?>) projects;
  }

  public void setProjects(Iterable<ProjectJSON> projects) {
    this.projects = projects;
  }

  @Override
  public Iterable<User> getUsers() {
    return (Iterable<User>) (Iterable<?>) users;
  }

  public void setUsers(Iterable<UserJSON> users) {
    this.users = users;
  }

  @Override
  public Integer getGroupsTotal() {
    return groupsTotal;
  }

  public void setGroupsTotal(Integer groupsTotal) {
    this.groupsTotal = groupsTotal;
  }

  @Override
  public Integer getUsersTotal() {
    return usersTotal;
  }

  public void setUsersTotal(Integer usersTotal) {
    this.usersTotal = usersTotal;
  }
}
