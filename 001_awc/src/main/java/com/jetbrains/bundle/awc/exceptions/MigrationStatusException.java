/*
 * Reports a failed migration, formatting the status into MIGRATION_FAILED and keeping the full
 * status info for callers that need more than the message.
 */
package com.jetbrains.bundle.awc.exceptions;

import com.jetbrains.bundle.awc.model.MigrationStatusInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exception thrown when migration has failed with the given status.
 */
public class MigrationStatusException extends AdminConsoleException {
  @NotNull private final MigrationStatusInfo myMigrationStatusInfo;

  public MigrationStatusException(@NotNull MigrationStatusInfo migrationStatusInfo) {
    this(migrationStatusInfo, null);
  }

  public MigrationStatusException(@NotNull MigrationStatusInfo migrationStatusInfo, @Nullable Throwable cause) {
    // The status fills the brackets, e.g. status "ERROR" gives "Migration has failed with status
    // [ERROR]".
    super(ErrorMessage.MIGRATION_FAILED, cause, migrationStatusInfo.getStatus());
    this.myMigrationStatusInfo = migrationStatusInfo;
  }

  @NotNull
  public MigrationStatusInfo getMigrationStatusInfo() {
    return myMigrationStatusInfo;
  }
}
