/*
 * Represents a role with its key, name and permission list, on top of the UuidJSON identity.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.security.Permission;
import jetbrains.jetpass.api.security.Role;

/**
 * A role: a named set of permissions.
 */
@SuppressWarnings("unchecked")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RoleJSON extends UuidJSON implements Role {
  private String key;
  private String name;
  /**
   * The element type PermissionJSON lets the setter tell Jackson which class to build for each
   * entry.
   */
  private Iterable<PermissionJSON> permissions;

  @Override
  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public Iterable<Permission> getPermissions() {
    // An unchecked cast through a wildcard lets the PermissionJSON list be returned as
    // Iterable<Permission> without copying it.
    return (Iterable<Permission>) (Iterable<?>) permissions;
  }

  public void setPermissions(Iterable<PermissionJSON> permissions) {
    this.permissions = permissions;
  }
}
