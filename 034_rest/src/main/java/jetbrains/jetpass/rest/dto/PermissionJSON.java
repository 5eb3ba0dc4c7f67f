/*
 * Describes one permission for JSON: its key, name, description, entity type, operation, whether
 * it is global, the owning service and the permissions it implies. Implied permissions nest
 * further PermissionJSON objects, so a chain of implications is carried as a tree of the same
 * type.
 */
package jetbrains.jetpass.rest.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import jetbrains.jetpass.api.security.Permission;

/**
 * A permission a service defines.
 */
@SuppressWarnings("unchecked")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PermissionJSON extends UuidJSON implements Permission {
  private String key;
  private String name;
  private String description;
  private String entityType;
  private String operation;
  /**
   * Boxed and returned as is by isGlobal, so null (not set) stays distinct from false.
   */
  private Boolean global;
  private ServiceJSON service;
  /**
   * Kept with its concrete element type, so the setter tells Jackson to build PermissionJSON
   * objects when reading it.
   */
  private Iterable<PermissionJSON> impliedPermissions;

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
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public String getEntityType() {
    return entityType;
  }

  public void setEntityType(String entityType) {
    this.entityType = entityType;
  }

  @Override
  public String getOperation() {
    return operation;
  }

  public void setOperation(String operation) {
    this.operation = operation;
  }

  @Override
  public Boolean isGlobal() {
    return global;
  }

  public void setGlobal(Boolean global) {
    this.global = global;
  }

  @Override
  public ServiceJSON getService() {
    return service;
  }

  public void setService(ServiceJSON service) {
    this.service = service;
  }

  @Override
  public Iterable<Permission> getImpliedPermissions() {
    // Iterable<PermissionJSON> is not an Iterable<Permission> under Java generics, so the list is
    // cast through a wildcard. The same object is returned, and because of erasure no element is
    // checked.
    return (Iterable<Permission>) (Iterable<?>) impliedPermissions;
  }

  public void setImpliedPermissions(Iterable<PermissionJSON> impliedPermissions) {
    this.impliedPermissions = impliedPermissions;
  }
}
