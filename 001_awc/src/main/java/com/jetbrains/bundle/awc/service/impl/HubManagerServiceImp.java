/*
 * Implements the admin-console Hub management calls by wrapping each request in a
 * HubMigrationAction subclass and running it through the shared HubActionExecutor, so actions that
 * are not read-only cannot overlap. A MigrationInterface returned by an action is mapped to the
 * console's MigrationInfo model, and Hub settings are mapped to HubInfo. The provider passed in is
 * the only state the class keeps, and it is handed to each new action, which takes its
 * collaborators from it.
 */
package com.jetbrains.bundle.awc.service.impl;

import com.jetbrains.bundle.api.internal.awc.ext.model.HubSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationInterface;
import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.model.ExternalHubInfo;
import com.jetbrains.bundle.awc.model.HubInfo;
import com.jetbrains.bundle.awc.model.MigrationInfo;
import com.jetbrains.bundle.awc.model.MigrationStatusInfo;
import com.jetbrains.bundle.awc.service.HubManagerService;
import com.jetbrains.bundle.awc.service.MigrationServicesProvider;
import com.jetbrains.bundle.awc.service.impl.actions.DeleteMigrationAction;
import com.jetbrains.bundle.awc.service.impl.actions.FinishMigrationAction;
import com.jetbrains.bundle.awc.service.impl.actions.GetMigrationAction;
import com.jetbrains.bundle.awc.service.impl.actions.GetStatusAction;
import com.jetbrains.bundle.awc.service.impl.actions.PrepareMigrationAction;
import com.jetbrains.bundle.awc.service.impl.actions.StartMigrationAction;
import com.jetbrains.bundle.awc.service.impl.actions.SwitchExternalHubAction;
import com.jetbrains.bundle.awc.service.impl.actions.ValidateBeforeSwitchExternalHubAction;

import java.net.URLDecoder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HubManagerServiceImp implements HubManagerService {

  /**
   * Supplies the executor, the admin console extension and everything the actions need; it is
   * never replaced after construction.
   */
  @NotNull
  final MigrationServicesProvider myMigrationServicesProvider;

  private Logger LOG = LoggerFactory.getLogger(this.getClass());

  public HubManagerServiceImp(@NotNull MigrationServicesProvider migrationServicesProvider) {
    myMigrationServicesProvider = migrationServicesProvider;
  }

  @Override
  public MigrationInfo getMigrationInfo(@NotNull String awcToken) throws AdminConsoleException {
    // GetMigrationAction is read-only, so the executor runs it without taking its lock; a null
    // migration converts to a null result.
    final GetMigrationAction getMigrationAction = new GetMigrationAction(myMigrationServicesProvider);
    final MigrationInterface migration = myMigrationServicesProvider.getHubActionExecutor().execute(getMigrationAction);
    return convert(migration);
  }

  @Override
  @Nullable
  public MigrationInfo prepareMigration(@NotNull final String hubUrl,
                                        final String redirectUriForExternalHubService,
                                        final String userLogin,
                                        final String userPassword,
                                        final boolean relinkAfterImport) throws AdminConsoleException {
    // The login, password and relink flag are handed to PrepareMigrationAction, and the migration
    // it returns is converted, so a null migration yields null.
    final PrepareMigrationAction prepareMigrationAction =
      new PrepareMigrationAction(hubUrl, redirectUriForExternalHubService, userLogin, userPassword,
                                 myMigrationServicesProvider, relinkAfterImport);
    final MigrationInterface migration = myMigrationServicesProvider.getHubActionExecutor().execute(prepareMigrationAction);
    return convert(migration);
  }

  @Override
  public void startMigration(@Nullable String externalHubToken,
                             @NotNull String referrerUrl,
                             boolean confirmed) throws AdminConsoleException {
    final StartMigrationAction startMigrationAction =
      new StartMigrationAction(externalHubToken, referrerUrl, confirmed, myMigrationServicesProvider);
    myMigrationServicesProvider.getHubActionExecutor().execute(startMigrationAction);
  }

  @Override
  public MigrationStatusInfo getMigrationStatus(@Nullable String externalHubToken) throws AdminConsoleException {
    // Status polling is read-only, so it can run while a write action such as finishing or
    // deleting is in progress.
    final GetStatusAction getStatusAction = new GetStatusAction(externalHubToken, myMigrationServicesProvider);
    return myMigrationServicesProvider.getHubActionExecutor().execute(getStatusAction);
  }

  @Override
  public void finishMigration(@Nullable String externalHubToken)
    throws AdminConsoleException {
    final FinishMigrationAction finishMigrationAction =
      new FinishMigrationAction(externalHubToken, myMigrationServicesProvider);
    // FinishMigrationAction is not read-only, so this call fails with AlreadyInUseException rather
    // than waiting when another write action holds the executor lock.
    myMigrationServicesProvider.getHubActionExecutor().execute(finishMigrationAction);
  }

  @Override
  public void deleteMigration(@Nullable String externalHubToken) throws AdminConsoleException {
    final DeleteMigrationAction deleteMigrationAction = new DeleteMigrationAction(externalHubToken, myMigrationServicesProvider);
    myMigrationServicesProvider.getHubActionExecutor().execute(deleteMigrationAction);
  }

  @Override
  public HubInfo getHubInfo() {
    // Reads the settings straight from the admin console extension without going through the
    // executor, so this call never contends for the lock.
    return convert(myMigrationServicesProvider.getAdminConsoleExtension().getHubSettings());
  }

  @Override
  public ExternalHubInfo validate(@NotNull String url, boolean confirmedNotUsingHomeUrl) throws AdminConsoleException {
    final ValidateBeforeSwitchExternalHubAction validateBeforeSwitchExternalHubAction = new ValidateBeforeSwitchExternalHubAction(url, myMigrationServicesProvider, confirmedNotUsingHomeUrl);
    return myMigrationServicesProvider.getHubActionExecutor().execute(validateBeforeSwitchExternalHubAction);
  }

  @Override
  public void switchToHub(@Nullable String url, boolean confirmedNotUsingHomeUrl) throws AdminConsoleException {
    final SwitchExternalHubAction switchExternalHubAction = new SwitchExternalHubAction(url, myMigrationServicesProvider, confirmedNotUsingHomeUrl);
    myMigrationServicesProvider.getHubActionExecutor().execute(switchExternalHubAction);
  }

  @Nullable
  private MigrationInfo convert(@Nullable final MigrationInterface migration) {
    // A missing migration yields null rather than an empty MigrationInfo, which is why
    // getMigrationInfo and prepareMigration may return null.
    if (migration == null) {
      return null;
    }
    // Only the external Hub's URL, home URL and its availability, the service id, the verified and
    // active flags, the import id and the relink flag are carried over; the migration status is
    // not.
    final MigrationInfo result = new MigrationInfo();
    result.setHubUrl(migration.getExternalHubUrl());
    result.setHubHomeUrl(migration.getExternalHubHomeUrl());
    result.setHubHomeUrlIsAvailable(migration.isExternalHubHubHomeUrlAvailable());
    result.setServiceId(migration.getExternalHubServiceId());
    result.setIsServiceVerified(migration.isServiceVerified());
    result.setIsActive(migration.isActive());
    result.setExternalHubMigrationId(migration.getExternalHubMigrationId());
    result.setIsRelinkAfterImport(migration.isRelinkAfterImport());
    return result;
  }

  @Nullable
  private HubInfo convert(@NotNull HubSettings hubSettings) {
    // The argument order must match the HubInfo constructor: URL, service id, internal, running,
    // internal Hub exists, relink allowed. Swapping two of the boolean arguments would still
    // compile but would mislabel the flags.
    return new HubInfo(hubSettings.getUrl(), hubSettings.getServiceId(), hubSettings.isInternal(),
                       hubSettings.isRunning(), hubSettings.isInternalHubExists(), hubSettings.isRelinkToExternalHubAllowed());

  }

  public static void main(String[] args) {
    System.out.println(URLDecoder.decode("URL_ENCODED_TOKEN_PLACEHOLDER"));
  }
}
