package com.jetbrains.bundle.hub_client.util.validation;

import jetbrains.jetpass.client.accounts.ServiceClient;
import jetbrains.jetpass.client.hub.HubClient;

/**
 * Makes the client of a hub's services resource for one account.
 */
public interface IServiceClientFactory {
  /**
   * The implementation chooses the account whose rights the returned client has.
   */
  ServiceClient createServiceClient(HubClient hubClient);
}
