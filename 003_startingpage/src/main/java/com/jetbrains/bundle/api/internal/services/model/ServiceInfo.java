package com.jetbrains.bundle.api.internal.services.model;

/**
 * A service of the bundle: its id, name, home URL, and whether it is internal or the default one.
 */
public class ServiceInfo {
  private final String id;
  private final String name;
  private final String homeUrl;
  private final boolean internal;
  /**
   * Not named "default", since that is a Java keyword.
   */
  private final boolean isDefault;

  public ServiceInfo(String id, String name, String homeUrl, boolean internal, boolean isDefault) {
    this.id = id;
    this.name = name;
    this.homeUrl = homeUrl;
    this.internal = internal;
    this.isDefault = isDefault;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getHomeUrl() {
    return homeUrl;
  }

  public boolean isInternal() {
    return internal;
  }

  public boolean isDefault() {
    return isDefault;
  }
}
