/*
 * Cancels a migration. When a migration is stored, it turns off the internal Hub's read-only mode,
 * deletes the import on the external Hub if an import id exists, and removes the service from the
 * external Hub, using the caller's token throughout. The stored migration state is cleared in
 * every case, even when a remote call fails or no migration exists.
 */
package com.jetbrains.bundle.awc.service.impl.actions;

import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationInterface;
import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.service.MigrationServicesProvider;

import jetbrains.jetpass.client.accounts.ImportClient;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeleteMigrationAction extends HubMigrationAction<Void> {
  @Nullable
  private final String myExternalHubToken;

  public DeleteMigrationAction(@Nullable String externalHubToken,
                               @NotNull MigrationServicesProvider migrationServicesProvider) {
    super(migrationServicesProvider);
    myExternalHubToken = externalHubToken;
  }

  @Override
  boolean isReadOnly() {
    return false;
  }

  @Override
  Void execute() throws AdminConsoleException {
    final MigrationInterface migration = getMigration();
    try {
      if (migration != null) {
        setInternalHubReadOnlyMode(false);

        if (migration.getExternalHubMigrationId() != null) {
          final ImportClient importClient = getImportClient(myExternalHubToken);
          importClient.deleteImport(migration.getExternalHubMigrationId());
        }
        removeServiceFromExternalHub(myExternalHubToken);
      }
    }
    finally {
      // Runs even when no migration was stored, so deleting twice is harmless.
      clearMigrationState();
    }
    return null;
  }
}
