/*
 * Extends UuidJSON with a name and three role lists, implementing AuthorityHolder. The setters
 * take the JSON element types, so a list read through them holds ProjectRoleJSON or
 * SourcedProjectRoleJSON objects. The getters give the same lists typed as the API's interfaces.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.authority.AuthorityHolder;
import jetbrains.jetpass.api.security.ProjectRole;
import jetbrains.jetpass.api.security.access.SourcedProjectRole;

/**
 * A user, group, team or service, with the roles it holds in projects.
 */
@SuppressWarnings("unchecked")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AuthorityHolderJSON extends UuidJSON implements AuthorityHolder {
  private String name;
  private Iterable<ProjectRoleJSON> projectRoles;
  private Iterable<ProjectRoleJSON> transitiveProjectRoles;
  private Iterable<SourcedProjectRoleJSON> sourcedProjectRoles;

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public Iterable<ProjectRole> getProjectRoles() {
    // Casts through Iterable<?>, an unchecked step that the class-level SuppressWarnings covers;
    // the stored field itself is returned, viewed as the API element type.
    return (Iterable<ProjectRole>) (Iterable<?>) projectRoles;
  }

  public void setProjectRoles(Iterable<ProjectRoleJSON> projectRoles) {
    this.projectRoles = projectRoles;
  }

  @Override
  public Iterable<ProjectRole> getTransitiveProjectRoles() {
    return (Iterable<ProjectRole>) (Iterable<?>) transitiveProjectRoles;
  }

  public void setTransitiveProjectRoles(Iterable<ProjectRoleJSON> transitiveProjectRoles) {
    this.transitiveProjectRoles = transitiveProjectRoles;
  }

  @Override
  public Iterable<SourcedProjectRole> getSourcedProjectRoles() {
    return (Iterable<SourcedProjectRole>) (Iterable<?>) sourcedProjectRoles;
  }

  public void setSourcedProjectRoles(Iterable<SourcedProjectRoleJSON> sourcedProjectRoles) {
    this.sourcedProjectRoles = sourcedProjectRoles;
  }
}
