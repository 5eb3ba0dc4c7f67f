/*
 * Returns the stored migration without changing anything, so the executor runs it without the
 * write lock. The existence check runs before the migration is read.
 */
package com.jetbrains.bundle.awc.service.impl.actions;

import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationInterface;
import com.jetbrains.bundle.awc.exceptions.AdminConsoleException;
import com.jetbrains.bundle.awc.service.MigrationServicesProvider;

import org.jetbrains.annotations.NotNull;

public class GetMigrationAction extends HubMigrationAction<MigrationInterface> {
  public GetMigrationAction(@NotNull MigrationServicesProvider migrationServicesProvider) {
    super(migrationServicesProvider);
  }

  @Override
  boolean isReadOnly() {
    return true;
  }

  @Override
  MigrationInterface execute() throws AdminConsoleException {
    checkIfMigrationExists();
    return getMigration();
  }
}
