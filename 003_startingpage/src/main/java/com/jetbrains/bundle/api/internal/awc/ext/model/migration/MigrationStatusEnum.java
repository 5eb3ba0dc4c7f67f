package com.jetbrains.bundle.api.internal.awc.ext.model.migration;

/**
 * The steps of a migration to an external hub, in order. A failed step rolls the built-in hub back,
 * so a failure ranks with the start: the next run begins again from there. IMPORT_DONE's value is
 * the name of the last phase of the external hub's import.
 */
public enum MigrationStatusEnum {
  STARTING("starting", 0),
  SWITCH_TO_READ_ONLY_MODE_FAILED("switch-to-read-only-mode-failed", 0),
  BACKUP_FAILED("backup-failed", 0),
  UPLOAD_FAILED("upload-failed", 0),
  OOM_FAILED("oom-failed", 0),
  SWITCH_TO_READ_ONLY_MODE("switch-to-read-only-mode", 1),
  BACKUP("backup", 2),
  UPLOAD("upload", 3),
  IMPORT_DONE("done", 4),
  APPLY_EXTERNAL_HUB("apply-external-hub", 5),
  /**
   * Ranks with APPLY_EXTERNAL_HUB, not with STARTING.
   */
  APPLY_EXTERNAL_HUB_FAILED("apply-external-hub-failed", 5),
  APPLIED("applied", 6);

  private final String value;
  private final int rank;

  MigrationStatusEnum(String value, int rank) {
    this.value = value;
    this.rank = rank;
  }

  public String getValue() {
    return value;
  }

  /**
   * Every step is greater than null; for example BACKUP (2) is greater than
   * SWITCH_TO_READ_ONLY_MODE (1), but a failed step (0) is not greater than STARTING (0).
   */
  public boolean isGreaterThan(MigrationStatusEnum other) {
    return other == null || rank > other.rank;
  }

  /**
   * Nothing is lesser than null.
   */
  public boolean isLesserThan(MigrationStatusEnum other) {
    return other != null && rank < other.rank;
  }

  /**
   * Values come from stored files. An unknown one throws, so that migration cannot be read at all.
   */
  public static MigrationStatusEnum fromValue(String value) {
    for (MigrationStatusEnum status : values()) {
      if (status.value.equals(value)) {
        return status;
      }
    }
    throw new IllegalArgumentException("Unknown migration status " + value);
  }
}
