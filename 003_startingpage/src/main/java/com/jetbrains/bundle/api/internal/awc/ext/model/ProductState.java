package com.jetbrains.bundle.api.internal.awc.ext.model;

/**
 * What the admin console shows of the product: whether it still starts, its names, its default
 * service's URL and the id of this run.
 */
public class ProductState {
  /**
   * True while the bundle is still starting.
   */
  private final boolean starting;
  private final String productName;
  private final String productPresentationName;
  private final String defaultServiceUrl;
  /**
   * AdminConsole makes a random one for each instance, so it changes whenever the product starts
   * again.
   */
  private final String runId;
  /**
   * AdminConsole leaves this null.
   */
  private final String proxyHelpLink;

  public ProductState(boolean starting, String productName, String productPresentationName, String defaultServiceUrl, String runId,
                      String proxyHelpLink) {
    this.starting = starting;
    this.productName = productName;
    this.productPresentationName = productPresentationName;
    this.defaultServiceUrl = defaultServiceUrl;
    this.runId = runId;
    this.proxyHelpLink = proxyHelpLink;
  }

  public boolean isStarting() {
    return starting;
  }

  public String getProductName() {
    return productName;
  }

  public String getProductPresentationName() {
    return productPresentationName;
  }

  public String getDefaultServiceUrl() {
    return defaultServiceUrl;
  }

  public String getRunId() {
    return runId;
  }

  public String getProxyHelpLink() {
    return proxyHelpLink;
  }
}
