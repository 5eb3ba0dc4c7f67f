package com.jetbrains.bundle.hub_client.util;

import java.util.List;

import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;
import jetbrains.jetpass.rest.dto.ServiceJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HubUtil {
  private HubUtil() {
  }

  /**
   * Registers a service in the hub; the hub answers 409 when the id is taken.
   */
  @NotNull
  public static ServiceJSON createService(@NotNull ServiceClient serviceClient, @NotNull String serviceId, @NotNull String serviceSecret,
                                          @NotNull String name, @Nullable String homeUrl, @Nullable String applicationName,
                                          @Nullable String vendor, @Nullable List<String> redirectUris) {
    ServiceJSON service = new ServiceJSON();
    service.setId(serviceId);
    service.setSecret(serviceSecret);
    service.setName(name);
    service.setHomeUrl(homeUrl);
    service.setApplicationName(applicationName);
    service.setVendor(vendor);
    service.setRedirectUris(redirectUris);
    return serviceClient.createService(service);
  }

  @NotNull
  public static BaseAccountsClient getAccountsClientByIdAndSecret(@NotNull HubClient hubClient, @NotNull String serviceId,
                                                                  @NotNull String serviceSecret) {
    return hubClient.getAccountsClient(serviceId, serviceSecret);
  }
}
