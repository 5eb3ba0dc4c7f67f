/*
 * Supplies a services client signed in as one fixed service, so validation code can read the hub's
 * services with that service's own id and secret.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import com.jetbrains.bundle.hub_client.util.HubUtil;

import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;

/**
 * Signs in as the service whose id and secret are given.
 */
public class DefaultServiceClientFactory implements IServiceClientFactory {
  private final String serviceId;
  private final String serviceSecret;

  public DefaultServiceClientFactory(String serviceId, String serviceSecret) {
    this.serviceId = serviceId;
    this.serviceSecret = serviceSecret;
  }

  @Override
  public ServiceClient createServiceClient(HubClient hubClient) {
    // The id and secret are sent only when the hub asks for a token.
    return HubUtil.getAccountsClientByIdAndSecret(hubClient, serviceId, serviceSecret).getServiceClient();
  }
}
