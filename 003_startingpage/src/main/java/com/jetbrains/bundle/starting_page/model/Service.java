/*
 * Holds one service as a mutable bean with an id, display name, home URL, status and default flag,
 * each read and written through a plain getter and setter pair.
 */
package com.jetbrains.bundle.starting_page.model;

/**
 * A service of the bundle as the starting page lists it.
 */
public class Service {
  private String id;
  private String name;
  private String homeUrl;
  private ServiceStatus status;
  /**
   * Under the JavaBeans naming rules, the isDefault() and setDefault pair exposes this field as
   * the property "default".
   */
  private boolean isDefault;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getHomeUrl() {
    return homeUrl;
  }

  public void setHomeUrl(String homeUrl) {
    this.homeUrl = homeUrl;
  }

  public ServiceStatus getStatus() {
    return status;
  }

  public void setStatus(ServiceStatus status) {
    this.status = status;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public void setDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }
}
