package com.jetbrains.bundle.starting_page.model;

/**
 * The status of a service as the starting page shows it.
 */
public class ServiceStatus {
  /**
   * A state name such as STARTING or RUNNING, as the tests read it back.
   */
  private String status;
  private String description;

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
}
