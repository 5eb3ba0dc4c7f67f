package com.jetbrains.installer.validation;

import com.jetbrains.installer.database.ExodusExplorer;
import com.jetbrains.service.util.DeleteFileVisitor;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

public class HubUpgradeHelper extends ConfBasedUpgradeHelper {
  @Autowired
  ExodusExplorer exodusExplorer;
  public static final DirectoryStream.Filter<Path> FILES_WITH_EXT_XD_FILTER = new DirectoryStream.Filter<Path>() {
    @Override
    public boolean accept(Path entry) throws IOException {
      // Case-insensitive, so ".XD" counts too; only direct children are listed, never nested
      // folders.
      return entry.toString().toLowerCase().endsWith(".xd");
    }
  };

  @Override
  protected void validateDataFromBackupDir(@NotNull String property, @NotNull Path backupDir) throws UpgradeValidationException {
    Path dataDir = resolveDataDirFromBackupDir(backupDir); // in this scenario we know where dataDir is definitely if backup is valid
    if (dataDir == null) { // dataDir must be already defined at this moment
      throw new IllegalStateException("dataDir should has been defined to this moment");
    }
    // Hub data lives in the 'hub' subfolder of the resolved data dir in both layouts.
    Path hubDir = dataDir.resolve("hub");

    try {
      List<Path> xdFiles = listFilteredPaths(hubDir, FILES_WITH_EXT_XD_FILTER);
      // A hub dir without any .xd entry is taken as not holding a hub database.
      if (xdFiles.isEmpty()) {
        String message = String.format("Cannot find '.xd' file in Hub data directory: %s", hubDir);
        throw new UpgradeValidationException(ValidationError.INVALID_BACKUP_CONTENT.toErrorInfo(message, property));
      }
    } catch (IOException e) {
      String message = String.format("Cannot process backup's data directory %s: %s", backupDir, e.getMessage());
      throw new UpgradeValidationException(
          writeAccessValidator.constructInaccessibleOrEmptyError(backupDir.toString(), message, property)
      );
    }
  }

  /**
   * Resolves data directory for Hub backup in two ways:
   *  1) Backup contains 'data/hub' (default variant)
   *  2) Backup contains 'hub' dir directly
   * @param backupDir root directory of backup instance
   * @return data directory or null if neither variant matches
   */
  @Override
  protected Path resolveDataDirFromBackupDir(Path backupDir) {
    Path dataDir = backupDir.resolve("data");

    Path resolvedDataDir;
    // If 'data' exists but holds no 'hub', the result is null; the flat 'hub' layout is not tried.
    if (Files.exists(dataDir) && Files.isDirectory(dataDir)) {
      Path nestedHubDir = dataDir.resolve("hub");
      if (Files.exists(nestedHubDir) && Files.isDirectory(nestedHubDir)) {
        resolvedDataDir = dataDir;
      } else {
        resolvedDataDir = null;
      }
    } else {
      Path hubDir = backupDir.resolve("hub");
      if (Files.exists(hubDir) && Files.isDirectory(hubDir)) {
        resolvedDataDir = backupDir; // in this case hub is directly in dataDir
      } else {
        resolvedDataDir = null;
      }
    }

    return resolvedDataDir;
  }

  @Override
  protected void prepareDataDir(Path oldDataDir, Path newDataDir) throws UpgradeValidationException {
    // a conf folder that only comes along with the copied old data directory is removed afterwards
    boolean shouldRemoveConfAfterCopying = !Files.exists(newDataDir.resolve("conf"))
        && Files.exists(oldDataDir.resolve("conf"));

    super.prepareDataDir(oldDataDir, newDataDir);

    if (shouldRemoveConfAfterCopying) {
      try {
        Files.walkFileTree(newDataDir.resolve("conf"), new DeleteFileVisitor());
      } catch (IOException e) {
        // not critical, only leaves some garbage behind
        LOG.debug("Failed to remove conf folder from data directory after copying");
      }
    }
  }

  /**
   * Checks if the provided path seems to be old application's dataDir, not an installer's dataDir or installation dir
   *
   * @param location path to check
   * @return true if it can be dataDir directory of old application installation, 'false' otherwise
   */
  @Override
  public boolean canBeOldDataDir(@NotNull Path location) {
    // Only an Exodus database at the location counts; installation dirs and installer data dirs
    // fail this test.
    return exodusExplorer.isExodusDatabase(location);
  }


}
