/*
 * An ErrorResult that attaches a MigrationStatusInfo next to the code and message; the status is
 * stored as given, null included.
 */
package com.jetbrains.bundle.awc.model.error;

import com.jetbrains.bundle.awc.model.MigrationStatusInfo;

public class FailedStatusResult extends ErrorResult {

  private final MigrationStatusInfo myMigrationStatusInfo;

  public FailedStatusResult(int code, String message, MigrationStatusInfo migrationStatusInfo) {
    super(code, message);
    myMigrationStatusInfo = migrationStatusInfo;
  }

  public MigrationStatusInfo getMigrationStatusInfo() {
    return myMigrationStatusInfo;
  }
}
