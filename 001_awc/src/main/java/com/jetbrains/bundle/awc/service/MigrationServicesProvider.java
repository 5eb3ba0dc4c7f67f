/*
 * Bundles the collaborators that HubManagerServiceImp and the migration actions draw on, so each
 * action receives one object instead of five. Every getter is declared non-null, and
 * MigrationServicesProviderImpl returns the instances given to its constructor.
 */
package com.jetbrains.bundle.awc.service;

import com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtension;
import com.jetbrains.bundle.awc.service.impl.actions.HubActionExecutor;
import com.jetbrains.bundle.awc.service.impl.actions.HubMigrationHolder;
import com.jetbrains.bundle.hub_client.util.HubClientProvider;
import com.jetbrains.bundle.hub_client.util.validation.HubUrlValidator;

import org.jetbrains.annotations.NotNull;

public interface MigrationServicesProvider {

  @NotNull
  HubClientProvider getHubClientProvider();

  @NotNull
  HubMigrationHolder getHubMigrationHolder();

  @NotNull
  HubActionExecutor getHubActionExecutor();

  @NotNull
  AdminConsoleExtension getAdminConsoleExtension();

  @NotNull
  HubUrlValidator getHubUrlValidator();
}
