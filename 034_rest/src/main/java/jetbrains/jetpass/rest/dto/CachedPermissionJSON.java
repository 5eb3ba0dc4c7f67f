/*
 * Holds one permission with its scope: a global flag plus the projects and resources it covers.
 * Plain getter and setter pairs; null fields are omitted when written, and unknown input
 * properties are ignored.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A permission a user holds, and the projects where it holds it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CachedPermissionJSON {
  private PermissionJSON permission;
  /**
   * Boxed, so it stays null and is left out of the JSON when never set, rather than defaulting to
   * false.
   */
  private Boolean global;
  private Iterable<ProjectJSON> projects;
  private Iterable<ResourceJSON> resources;

  public PermissionJSON getPermission() {
    return permission;
  }

  public void setPermission(PermissionJSON permission) {
    this.permission = permission;
  }

  public Boolean getGlobal() {
    return global;
  }

  public void setGlobal(Boolean global) {
    this.global = global;
  }

  public Iterable<ProjectJSON> getProjects() {
    return projects;
  }

  public void setProjects(Iterable<ProjectJSON> projects) {
    this.projects = projects;
  }

  public Iterable<ResourceJSON> getResources() {
    return resources;
  }

  public void setResources(Iterable<ResourceJSON> resources) {
    this.resources = resources;
  }
}
