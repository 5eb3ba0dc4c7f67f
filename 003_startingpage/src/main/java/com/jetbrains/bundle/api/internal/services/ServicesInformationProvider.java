package com.jetbrains.bundle.api.internal.services;

import com.jetbrains.bundle.api.internal.services.model.ProductState;
import com.jetbrains.bundle.api.internal.services.model.ServiceInfo;
import com.jetbrains.bundle.api.internal.services.model.ServiceStatus;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * What the bundle knows of its services and of itself; the program that hosts the services
 * implements it.
 */
public interface ServicesInformationProvider {
  List<ServiceInfo> getAllServices();

  /**
   * Keyed by service id.
   */
  Map<String, ServiceStatus> getStatuses(Collection<String> serviceIds);

  ServiceStatus getServiceStatus(String serviceId);

  boolean isBundleStarting();

  ProductState getProductState();
}
