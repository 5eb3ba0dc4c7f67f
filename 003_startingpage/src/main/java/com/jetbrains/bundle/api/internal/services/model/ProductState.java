/*
 * An immutable value with the bundle's presentation name, logs directory and base context, as
 * ServicesInformationProvider.getProductState returns it. AdminConsole takes the presentation name
 * from it.
 */
package com.jetbrains.bundle.api.internal.services.model;

import java.io.File;

/**
 * What the starting page shows of the bundle itself.
 */
public class ProductState {
  private final String productPresentationName;
  private final File logsDirectory;
  private final String bundleBaseContext;

  public ProductState(String productPresentationName, File logsDirectory, String bundleBaseContext) {
    this.productPresentationName = productPresentationName;
    this.logsDirectory = logsDirectory;
    this.bundleBaseContext = bundleBaseContext;
  }

  public String getProductPresentationName() {
    return productPresentationName;
  }

  public File getLogsDirectory() {
    return logsDirectory;
  }

  public String getBundleBaseContext() {
    return bundleBaseContext;
  }
}
