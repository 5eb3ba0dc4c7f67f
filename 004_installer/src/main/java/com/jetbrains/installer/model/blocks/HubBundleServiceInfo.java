/*
 * Holds the hub connection data for the bundle: hub URL, service name, service ID and service
 * secret, plus the isTrusted flag. Only the service ID and secret carry bundle property keys.
 */
package com.jetbrains.installer.model.blocks;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class HubBundleServiceInfo extends AbstractDumpableBlock {

  public static final String BUNDLE_HUB_SERVICE_ID_PROPERTY = "hub_config.bundle-hub-service-id";
  public static final String BUNDLE_HUB_SERVICE_SECRET_PROPERTY = "hub_config.bundle-hub-service-secret";

  private String hubUrl;

  /**
   * Excluded from JSON in both directions, so it changes only through its setter.
   */
  @JsonIgnore
  private String originalHubUrl;
  private String bundleServiceName;

  @BlockProperty(BUNDLE_HUB_SERVICE_ID_PROPERTY)
  private String bundleServiceId;

  @BlockProperty(BUNDLE_HUB_SERVICE_SECRET_PROPERTY)
  private String bundleServiceSecret;

  /**
   * Volatile, so a value set by one thread is seen by readers on other threads without locking; it
   * starts false.
   */
  private volatile boolean isTrusted = false;

  public void setTrusted(boolean isTrusted) {
    this.isTrusted = isTrusted;
  }

  public void setHubUrl(String hubUrl) {
    this.hubUrl = hubUrl;
  }

  public String getHubUrl() {
    return hubUrl;
  }

  public String getBundleServiceName() {
    return bundleServiceName;
  }

  public String getOriginalHubUrl() {
    return originalHubUrl;
  }

  public void setOriginalHubUrl(String oldHubUrl) {
    this.originalHubUrl = oldHubUrl;
  }

  public String getBundleServiceId() {
    return bundleServiceId;
  }

  public String getBundleServiceSecret() {
    return bundleServiceSecret;
  }

  public boolean isTrusted() {
    return isTrusted;
  }

  public void setBundleServiceId(String bundleServiceId) {
    this.bundleServiceId = bundleServiceId;
  }

  public void setBundleServiceSecret(String bundleServiceSecret) {
    this.bundleServiceSecret = bundleServiceSecret;
  }

  public void setBundleServiceName(String bundleServiceName) {
    this.bundleServiceName = bundleServiceName;
  }
}
