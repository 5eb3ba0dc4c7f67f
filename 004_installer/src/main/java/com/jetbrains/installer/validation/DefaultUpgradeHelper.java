package com.jetbrains.installer.validation;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jetbrains.annotations.NotNull;

/**
 * Upgrade helper to work with backups which have been created with common bundle backup creation scripts
 * and has dataDir value pointed to 'data' subdirectory of backup instance dir.
 * This is the default configuration of application's datadir thus it has such a name.
 */
public class DefaultUpgradeHelper extends ConfBasedUpgradeHelper {
  @Override
  protected void validateDataFromBackupDir(@NotNull String property, @NotNull Path backupDir) throws UpgradeValidationException {
    // validateBackupDir only runs after findRootBackupDir has accepted the root, and that requires
    // a data dir, so null here would break that rule.
    Path dataDir = resolveDataDirFromBackupDir(backupDir);
    // in this scenario we know where dataDir is definitely if backup is valid
    if (dataDir == null) {
      throw new IllegalStateException("dataDir should has been defined to this moment");
    }
  }

  @Override
  protected Path resolveDataDirFromBackupDir(Path backupDir) {
    // Backup data lives only in the fixed 'data' subfolder; a regular file with that name gives
    // null.
    Path dataDir = backupDir.resolve("data");
    if (Files.exists(dataDir) && Files.isDirectory(dataDir)) {
      return dataDir;
    }
    return null;
  }
}
