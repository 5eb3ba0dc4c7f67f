/*
 * Completes a migration whose import into the external Hub has finished. It requires a token, a
 * stored migration with an external import id, and an IMPORT_DONE status. It then lifts the
 * internal Hub's read-only mode, removes the service from the external Hub and, when the
 * migration's relink flag is set, switches the product to the external Hub. The stored migration
 * state is cleared afterwards, whether or not these steps succeed.
 */
package com.jetbrains.bundle.awc.service.impl.actions;

import com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtension;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationInterface;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationStatusEnum;
import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.model.MigrationStatusInfo;
import com.jetbrains.bundle.awc.service.MigrationServicesProvider;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FinishMigrationAction extends HubMigrationAction<Void> {

  @Nullable
  private final String myExternalHubToken;
  @NotNull
  private final AdminConsoleExtension myAdminConsoleExtension;

  public FinishMigrationAction(@Nullable String externalHubToken,
                               @NotNull MigrationServicesProvider migrationServicesProvider) {
    super(migrationServicesProvider);
    myExternalHubToken = externalHubToken;
    myAdminConsoleExtension = migrationServicesProvider.getAdminConsoleExtension();
  }

  @Override
  boolean isReadOnly() {
    return false;
  }

  @Override
  Void execute() throws AdminConsoleException {
    assertExternalHubToken(myExternalHubToken);
    final MigrationInterface migration = getMigration();
    if (migration != null && migration.getExternalHubMigrationId() != null) {
      final MigrationStatusInfo migrationStatusInfo = getMigrationStatusInfo(myExternalHubToken);
      // The status fetched with the token is compared case-insensitively, and any status other
      // than IMPORT_DONE aborts before any state changes.
      if (!MigrationStatusEnum.IMPORT_DONE.getValue().equalsIgnoreCase(migrationStatusInfo.getStatus())) {
        throw new AdminConsoleException(String.format("finishMigration could be called for migration in status '%s' only", MigrationStatusEnum.IMPORT_DONE.getValue()));
      }
      try {
        // A failure here is only logged, so that service removal, relinking and clearing the state
        // still happen.
        try {
          setInternalHubReadOnlyMode(false);
        }
        catch (Exception e) {
          LOG.warn("Failed to switch off read only mode of internal Hub", e);
        }
        removeServiceFromExternalHub(myExternalHubToken);
        if (migration.isRelinkAfterImport()) {
          relinkToExternalHub(migration);
        }
      }
      finally {
        clearMigrationState();
      }
    } else {
      throw new AdminConsoleException("finishMigration could not be called earlier than import of DB to External Hub successfully performed");
    }
    return null;
  }

  private void relinkToExternalHub(MigrationInterface migration) throws AdminConsoleException {
    try {
      // The status moves to APPLY_EXTERNAL_HUB before the switch and to APPLIED after it. On any
      // throwable it is set to APPLY_EXTERNAL_HUB_FAILED, and the same throwable is rethrown.
      setMigrationStatus(MigrationStatusEnum.APPLY_EXTERNAL_HUB);
      myAdminConsoleExtension.applyExternalHub(migration.getExternalHubUrl());
      setMigrationStatus(MigrationStatusEnum.APPLIED);
    } catch (Throwable e) {
      setMigrationStatus(MigrationStatusEnum.APPLY_EXTERNAL_HUB_FAILED);
      throw e;
    }
  }
 }
