/*
 * Mutable bean holding the state of a migration to an external hub: the hub URLs, the service and
 * migration ids, and flags for verification, activity and relinking. Each field starts as null or
 * false until its setter runs. Nothing links the fields to each other, so the object is only as
 * consistent as the order in which callers fill it.
 */
package com.jetbrains.bundle.awc.model;

public class MigrationInfo {

  private String hubUrl;

  private String hubHomeUrl;

  /**
   * Defaults to false, so a new instance reports the home URL as unavailable until
   * setHubHomeUrlIsAvailable is called.
   */
  private boolean hubHomeUrlIsAvailable;

  private String serviceId;

  private String externalHubMigrationId;

  private boolean isServiceVerified;

  private boolean isActive;

  /**
   * Like the other flags it stays false until set, and it is read through isRelinkAfterImport.
   */
  private boolean isRelinkAfterImport;

  public String getHubUrl() {
    return hubUrl;
  }

  public void setHubHomeUrl(String hubHomeUrl) {
    this.hubHomeUrl = hubHomeUrl;
  }

  public void setHubHomeUrlIsAvailable(boolean hubHomeUrlIsAvailable) {
    this.hubHomeUrlIsAvailable = hubHomeUrlIsAvailable;
  }

  public void setHubUrl(final String hubUrl) {
    this.hubUrl = hubUrl;
  }

  public String getServiceId() {
    return serviceId;
  }

  public void setServiceId(final String serviceId) {
    this.serviceId = serviceId;
  }

  public boolean isActive() {
    return isActive;
  }

  public void setIsActive(final boolean active) {
    isActive = active;
  }

  public boolean isServiceVerified() {
    return isServiceVerified;
  }

  public void setIsServiceVerified(final boolean serviceVerified) {
    isServiceVerified = serviceVerified;
  }

  public String getExternalHubMigrationId() {
    return externalHubMigrationId;
  }

  public void setExternalHubMigrationId(final String externalHubMigrationId) {
    this.externalHubMigrationId = externalHubMigrationId;
  }

  public boolean isRelinkAfterImport() {
    return isRelinkAfterImport;
  }

  public void setIsRelinkAfterImport(final boolean relinkAfterImport) {
    isRelinkAfterImport = relinkAfterImport;
  }

  public String getHubHomeUrl() {
    return hubHomeUrl;
  }

  public boolean isHubHomeUrlIsAvailable() {
    return hubHomeUrlIsAvailable;
  }
}
