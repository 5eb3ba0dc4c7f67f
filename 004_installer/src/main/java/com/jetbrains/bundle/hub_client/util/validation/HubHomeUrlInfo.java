package com.jetbrains.bundle.hub_client.util.validation;

/**
 * The URL a hub names as its home, and whether the bundle reaches the hub there.
 */
public class HubHomeUrlInfo {
  /**
   * A home URL taken from the hub's settings has no trailing slashes.
   */
  private final String hubHomeUrl;
  private final boolean hubHomeUrlIsAvailable;

  public HubHomeUrlInfo(String hubHomeUrl, boolean hubHomeUrlIsAvailable) {
    this.hubHomeUrl = hubHomeUrl;
    this.hubHomeUrlIsAvailable = hubHomeUrlIsAvailable;
  }

  public String getHubHomeUrl() {
    return hubHomeUrl;
  }

  public boolean isHubHomeUrlIsAvailable() {
    return hubHomeUrlIsAvailable;
  }
}
