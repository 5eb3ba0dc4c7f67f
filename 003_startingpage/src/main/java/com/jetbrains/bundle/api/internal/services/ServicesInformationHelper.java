/*
 * Holds the one ServicesInformationProvider that is set, in a static volatile field so that other
 * threads see the set. The getter throws IllegalStateException until a provider is set.
 */
package com.jetbrains.bundle.api.internal.services;

/**
 * Hands the bundle's services information to the web apps that show it.
 */
public final class ServicesInformationHelper {
  private static volatile ServicesInformationProvider provider;

  private ServicesInformationHelper() {
  }

  public static ServicesInformationProvider getServicesInformationProvider() {
    if (provider == null) {
      throw new IllegalStateException("No services information provider is set");
    }
    return provider;
  }

  public static void setServicesInformationProvider(ServicesInformationProvider servicesInformationProvider) {
    provider = servicesInformationProvider;
  }
}
