/*
 * Holds the five collaborators that the migration code shares and returns them unchanged. The
 * references are set once in the constructor and never change, so every action created from the
 * same provider sees the same executor, migration holder and extension.
 */
package com.jetbrains.bundle.awc.service.impl;

import com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtension;
import com.jetbrains.bundle.awc.service.MigrationServicesProvider;
import com.jetbrains.bundle.awc.service.impl.actions.HubActionExecutor;
import com.jetbrains.bundle.awc.service.impl.actions.HubMigrationHolder;
import com.jetbrains.bundle.hub_client.util.HubClientProvider;
import com.jetbrains.bundle.hub_client.util.validation.HubUrlValidator;

import org.jetbrains.annotations.NotNull;

public class MigrationServicesProviderImpl implements MigrationServicesProvider {

  @NotNull
  private final AdminConsoleExtension myAdminConsoleExtension;
  @NotNull
  private final HubClientProvider myHubClientProvider;
  @NotNull
  private final HubMigrationHolder myHubMigrationHolder;
  @NotNull
  private final HubActionExecutor myHubActionExecutor;
  /**
   * CheckServicesInExternalHubAction copies this validator in its own constructor.
   */
  @NotNull
  private final HubUrlValidator myHubUrlValidator;

  /**
   * The executor passed here is the one whose lock keeps write actions from overlapping. Providers
   * built with different executors would let their write actions run at the same time.
   */
  public MigrationServicesProviderImpl(@NotNull AdminConsoleExtension adminConsoleExtension,
                                       @NotNull HubClientProvider hubClientProvider,
                                       @NotNull HubMigrationHolder hubMigrationHolder,
                                       @NotNull HubActionExecutor hubMigrationActionExecutor,
                                       @NotNull HubUrlValidator hubUrlValidator) {
    myAdminConsoleExtension = adminConsoleExtension;
    myHubClientProvider = hubClientProvider;
    myHubMigrationHolder = hubMigrationHolder;
    // The parameter name differs from the field name, but this is the object that
    // getHubActionExecutor returns.
    myHubActionExecutor = hubMigrationActionExecutor;
    myHubUrlValidator = hubUrlValidator;
  }

  @Override
  @NotNull
  public AdminConsoleExtension getAdminConsoleExtension() {
    return myAdminConsoleExtension;
  }

  @Override
  @NotNull
  public HubClientProvider getHubClientProvider() {
    return myHubClientProvider;
  }

  @Override
  @NotNull
  public HubMigrationHolder getHubMigrationHolder() {
    return myHubMigrationHolder;
  }

  @Override
  @NotNull
  public HubActionExecutor getHubActionExecutor() {
    return myHubActionExecutor;
  }

  @Override
  @NotNull
  public HubUrlValidator getHubUrlValidator() {
    return myHubUrlValidator;
  }
}
