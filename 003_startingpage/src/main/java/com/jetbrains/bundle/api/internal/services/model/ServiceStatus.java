package com.jetbrains.bundle.api.internal.services.model;

/**
 * The state of one service with a line that describes it.
 */
public class ServiceStatus {
  /**
   * AdminConsole counts the hub as running only when this is exactly "RUNNING".
   */
  private final String status;
  private final String description;

  public ServiceStatus(String status, String description) {
    this.status = status;
    this.description = description;
  }

  public String getStatus() {
    return status;
  }

  public String getDescription() {
    return description;
  }
}
