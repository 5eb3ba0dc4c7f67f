/*
 * Reports how far a migration has got, for polling from the console. While the local status is
 * missing or below IMPORT_DONE, it asks the external Hub for the import phase using the caller's
 * token; otherwise it answers from the locally stored status. It is read-only, so it runs
 * alongside write actions without the executor lock.
 */
package com.jetbrains.bundle.awc.service.impl.actions;

import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationInterface;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationStatusEnum;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationStatusInterface;
import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.exceptions.ObjectNotFoundException;
import com.jetbrains.bundle.awc.model.MigrationStatusInfo;
import com.jetbrains.bundle.awc.service.MigrationServicesProvider;

import jetbrains.jetpass.client.FieldPartial;
import jetbrains.jetpass.client.accounts.ImportClient;
import jetbrains.jetpass.client.accounts.Partial;
import jetbrains.jetpass.hub2hub.dto.ImportJSON;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GetStatusAction extends HubMigrationAction<MigrationStatusInfo> {

  @Nullable
  private final String myExternalHubToken;

  public GetStatusAction(@Nullable String externalHubToken,
                         @NotNull MigrationServicesProvider migrationServicesProvider) {
    super(migrationServicesProvider);
    myExternalHubToken = externalHubToken;
  }

  @Override
  boolean isReadOnly() {
    return true;
  }

  @Override
  MigrationStatusInfo execute() throws AdminConsoleException {
    assertExternalHubToken(myExternalHubToken);
    final MigrationInterface migration = getMigration();
    if (migration == null) {
      throw new ObjectNotFoundException("Migration", null);
    }
    // The remote Hub is queried only when an import id exists and the local status is either
    // missing or ranks below IMPORT_DONE. For example, a migration that has an import id but no
    // local status is answered by the remote Hub.
    if (migration.getExternalHubMigrationId() != null && (migration.getStatus() == null || MigrationStatusEnum.IMPORT_DONE.isGreaterThan(migration.getStatus().getStatus()))) {
      final ImportClient importClient = getImportClient(myExternalHubToken);
      // Only the phase name, progress and message are requested, because those are all the result
      // needs.
      final ImportJSON importJSON = importClient.getImport(migration.getExternalHubMigrationId(),
                                                           new FieldPartial(Partial.Import.PHASE(Partial.ImportPhase.NAME, Partial.ImportPhase.PROGRESS, Partial.ImportPhase.MESSAGE)));
      if (importJSON == null) {
        throw new ObjectNotFoundException("Migration in External Hub", migration.getExternalHubMigrationId());
      }
      // The remote phase name is used as the status string as it is, without mapping it onto
      // MigrationStatusEnum; a missing phase is reported as an unresolved status.
      if (importJSON.getPhase() != null) {
        final MigrationStatusInfo migrationStatus = new MigrationStatusInfo();
        migrationStatus.setProgress(importJSON.getPhase().getProgress());
        migrationStatus.setMessage(importJSON.getPhase().getMessage());
        migrationStatus.setStatus(importJSON.getPhase().getName());
        return migrationStatus;
      }
      throw new AdminConsoleException(String.format("Migration with id %s exists in Hub [%s], but its status is not resolved", migration.getExternalHubMigrationId(), migration.getExternalHubUrl()));
    }
    // Reached when there is no import id, or once the local status has reached IMPORT_DONE. A
    // migration with neither an import id nor a status has nothing to report.
    if (migration.getStatus() == null) {
      throw new ObjectNotFoundException("Migration status", null);
    }
    return convert(migration.getStatus());
  }

  @Nullable
  private MigrationStatusInfo convert(@Nullable final MigrationStatusInterface migrationStatus) {
    if (migrationStatus == null) {
      return null;
    }
    final MigrationStatusInfo result = new MigrationStatusInfo();
    // Local statuses are reported by their enum value, which is the same form of string that
    // FinishMigrationAction compares against IMPORT_DONE.
    result.setStatus(migrationStatus.getStatus().getValue());
    result.setProgress(migrationStatus.getProgress());
    result.setMessage(migrationStatus.getMessage());
    return result;
  }
}
