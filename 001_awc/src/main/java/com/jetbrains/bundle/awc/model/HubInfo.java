/*
 * Immutable snapshot of a hub: its URL and service id plus four flags, all set once in the
 * constructor with no setters and no checks, so nulls are stored as given.
 */
package com.jetbrains.bundle.awc.model;

public class HubInfo {

  private final String url;
  private final String serviceId;
  private final boolean isInternal;
  private final boolean isRunning;
  private final boolean isInternalHubExists;
  private final boolean isRelinkToExternalHubAllowed;

  /**
   * Four boolean parameters come in a row, so a swapped argument compiles silently and stores the
   * wrong flag.
   */
  public HubInfo(String url, String serviceId, boolean isInternal, boolean isRunning, boolean isInternalHubExists, boolean isRelinkToExternalHubAllowed) {
    this.url = url;
    this.serviceId = serviceId;
    this.isInternal = isInternal;
    this.isRunning = isRunning;
    this.isInternalHubExists = isInternalHubExists;
    this.isRelinkToExternalHubAllowed = isRelinkToExternalHubAllowed;
  }

  public String getUrl() {
    return url;
  }

  public String getServiceId() {
    return serviceId;
  }

  public boolean isInternal() {
    return isInternal;
  }

  public boolean isRunning() {
    return isRunning;
  }

  public boolean isInternalHubExists() {
    return isInternalHubExists;
  }

  public boolean isRelinkToExternalHubAllowed() {
    return isRelinkToExternalHubAllowed;
  }
}
