package com.jetbrains.bundle.hub_client.util.validation;

/**
 * An external hub as the wizard shows it: its URL, the bundle's service in it and whether the
 * hub trusts that service.
 */
public class ExternalHubInfo {
  private String hubUrl;
  private String serviceId;
  /**
   * A Boolean, so it can be null as well as true or false.
   */
  private Boolean isVerified;
  private String hubHomeUrl;
  private boolean hubHomeUrlIsAvailable;

  public String getHubUrl() {
    return hubUrl;
  }

  public void setHubUrl(String hubUrl) {
    this.hubUrl = hubUrl;
  }

  public String getServiceId() {
    return serviceId;
  }

  public void setServiceId(String serviceId) {
    this.serviceId = serviceId;
  }

  /**
   * The accessor names make the bean properties "isVerified" and "hubHomeUrlIsAvailable"; renaming
   * them renames the properties.
   */
  public Boolean getIsVerified() {
    return isVerified;
  }

  public void setIsVerified(Boolean isVerified) {
    this.isVerified = isVerified;
  }

  public String getHubHomeUrl() {
    return hubHomeUrl;
  }

  public void setHubHomeUrl(String hubHomeUrl) {
    this.hubHomeUrl = hubHomeUrl;
  }

  public boolean isHubHomeUrlIsAvailable() {
    return hubHomeUrlIsAvailable;
  }

  public void setHubHomeUrlIsAvailable(boolean hubHomeUrlIsAvailable) {
    this.hubHomeUrlIsAvailable = hubHomeUrlIsAvailable;
  }
}
