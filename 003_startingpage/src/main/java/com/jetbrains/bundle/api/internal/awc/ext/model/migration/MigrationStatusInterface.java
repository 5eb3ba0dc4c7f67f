/*
 * This is a read-only view of a migration's step, message and progress in percent.
 */
package com.jetbrains.bundle.api.internal.awc.ext.model.migration;

public interface MigrationStatusInterface {
  MigrationStatusEnum getStatus();

  String getMessage();

  Integer getProgress();
}
