package com.jetbrains.bundle.api.internal.awc.ext.model;

import java.util.Map;

/**
 * The hub the product uses: its URL for users and for the product itself, the product's service
 * in it, whether it is the bundle's built-in hub and whether that one runs.
 */
public class HubSettings {
  private final String url;
  /**
   * The built-in hub's URL, even when url names an external hub.
   */
  private final String internalUrl;
  private final String serviceId;
  private final String serviceSecret;
  private final boolean internal;
  private final boolean running;
  /**
   * AdminConsole sets this when the start reports any status for "hub", running or not.
   */
  private final boolean internalHubExists;
  /**
   * AdminConsole always passes true.
   */
  private final boolean relinkToExternalHubAllowed;
  /**
   * Kept as given. AdminConsole passes a one-entry map from the wizard's service id to its secret.
   */
  private final Map<String, String> hubServicesWithSecrets;

  public HubSettings(String url, String internalUrl, String serviceId, String serviceSecret, boolean internal, boolean running,
                     boolean internalHubExists, boolean relinkToExternalHubAllowed, Map<String, String> hubServicesWithSecrets) {
    this.url = url;
    this.internalUrl = internalUrl;
    this.serviceId = serviceId;
    this.serviceSecret = serviceSecret;
    this.internal = internal;
    this.running = running;
    this.internalHubExists = internalHubExists;
    this.relinkToExternalHubAllowed = relinkToExternalHubAllowed;
    this.hubServicesWithSecrets = hubServicesWithSecrets;
  }

  public String getUrl() {
    return url;
  }

  public String getInternalUrl() {
    return internalUrl;
  }

  public String getServiceId() {
    return serviceId;
  }

  public String getServiceSecret() {
    return serviceSecret;
  }

  public boolean isInternal() {
    return internal;
  }

  public boolean isRunning() {
    return running;
  }

  public boolean isInternalHubExists() {
    return internalHubExists;
  }

  public boolean isRelinkToExternalHubAllowed() {
    return relinkToExternalHubAllowed;
  }

  /**
   * The product's services in the hub, by id, with their secrets.
   */
  public Map<String, String> getHubServicesWithSecrets() {
    return hubServicesWithSecrets;
  }
}
