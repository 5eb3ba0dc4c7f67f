package com.jetbrains.bundle.hub_client.util;

import jetbrains.jetpass.client.accounts.BaseAccountsClient;
import jetbrains.jetpass.client.hub.HubClient;

import org.jetbrains.annotations.NotNull;

/**
 * The client of the hub the bundle uses, at the URL the bundle reaches it by (for the built-in hub,
 * its internal URL), signed in as the bundle's service.
 */
public class BundleHubClient {
  private final HubClient hubClient;
  private final String serviceId;
  private final String serviceSecret;

  private BundleHubClient(HubClient hubClient, String serviceId, String serviceSecret) {
    this.hubClient = hubClient;
    this.serviceId = serviceId;
    this.serviceSecret = serviceSecret;
  }

  @NotNull
  public static BundleHubClient getBundleHubClient(@NotNull String hubUrl, @NotNull String serviceId, @NotNull String serviceSecret,
                                                   boolean internal, @NotNull HubClientProvider hubClientProvider) {
    // The hub client comes from the provider, so it trusts the same certificates and shows the
    // same key as every other hub client the bundle makes.
    return new BundleHubClient(hubClientProvider.getHubClient(hubUrl), serviceId, serviceSecret);
  }

  @NotNull
  public HubClient getHubClient() {
    return hubClient;
  }

  @NotNull
  public BaseAccountsClient getBundleHubAccountsClient() {
    // Each call builds a new accounts client from the stored id and secret; none is kept here.
    return hubClient.getAccountsClient(serviceId, serviceSecret);
  }
}
