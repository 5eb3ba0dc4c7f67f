/*
 * Immutable description of the running product: whether it is still starting, its internal and
 * display names, its default service URL, a run id and a help link for proxy setup, all fixed at
 * construction.
 */
package com.jetbrains.bundle.awc.model;

import org.jetbrains.annotations.NotNull;

public class ProductStateInfo {

  private final boolean isStarting;
  @NotNull private final String productName;
  @NotNull private final String productPresentationName;
  @NotNull private final String defaultServiceUrl;
  @NotNull private final String runId;
  @NotNull private final String proxyHelpLink;

  public ProductStateInfo(boolean isStarting, @NotNull String productName, @NotNull String productPresentationName, @NotNull String defaultServiceUrl,
                          @NotNull String runId, @NotNull String proxyHelpLink) {
    this.isStarting = isStarting;
    this.productName = productName;
    this.productPresentationName = productPresentationName;
    this.defaultServiceUrl = defaultServiceUrl;
    this.runId = runId;
    this.proxyHelpLink = proxyHelpLink;
  }

  public boolean isStarting() {
    return isStarting;
  }

  @NotNull
  public String getProductName() {
    return productName;
  }

  @NotNull
  public String getProductPresentationName() {
    return productPresentationName;
  }

  @NotNull
  public String getDefaultServiceUrl() {
    return defaultServiceUrl;
  }

  @NotNull
  public String getRunId() {
    return runId;
  }

  @NotNull
  public String getProxyHelpLink() {
    return proxyHelpLink;
  }
}
