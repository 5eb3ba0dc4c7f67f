/*
 * Holds the product's presentation name, logs directory and backend URL for JSON binding. Each
 * field carries an explicit property name, so the JSON keys match the field names.
 */
package com.jetbrains.bundle.starting_page.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * With getter auto-detection off, Jackson binds through the annotated private fields instead of
 * the getters.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class BundleInfo {
  @JsonProperty("productPresentationName")
  private String productPresentationName;

  @JsonProperty("logsDirectory")
  private String logsDirectory;

  @JsonProperty("bundleBackendUrl")
  private String bundleBackendUrl;

  /**
   * Returns software presentation name
   */
  public String getProductPresentationName() {
    return productPresentationName;
  }

  public void setProductPresentationName(String productPresentationName) {
    this.productPresentationName = productPresentationName;
  }

  /**
   * Returns software log directory
   */
  public String getLogsDirectory() {
    return logsDirectory;
  }

  public void setLogsDirectory(String logsDirectory) {
    this.logsDirectory = logsDirectory;
  }

  public String getBundleBackendUrl() {
    return bundleBackendUrl;
  }

  public void setBundleBackendUrl(String bundleBackendUrl) {
    this.bundleBackendUrl = bundleBackendUrl;
  }
}
