/*
 * Declares the operations for an upgrade source: detecting its type from a data directory,
 * validating a type and path, extracting settings from a data directory and properties, preparing
 * the update in a temp directory, and backing up and cleaning old upgrade data. It extends
 * UpgradePathValidator, so an implementation also serves as the path check for upgrade sources.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.installer.validation.folder.UpgradePathValidator;

import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BundleUpgradeHelper extends UpgradePathValidator {
  @NotNull
  TypeDetectionResult detectType(@Nullable String dataDir);

  @Override
  @NotNull
  ValidationResult checkPath(@NotNull UpgradeSource.Type type, @NotNull String path);

  boolean canBeOldDataDir(@NotNull Path p);

  @NotNull
  UpgradeSourceValidationResult validate(@Nullable UpgradeSource.Type type, @Nullable String dataDir);

  void clearTemporaryFiles();

  /**
   * May return null. Problems found while reading are reported through the given result.
   */
  @Nullable
  UpgradeSettings extractSettings(@NotNull UpgradeSource.Type type,
                                  @NotNull Path dataDir,
                                  @NotNull Properties properties,
                                  @NotNull final ValidationResult result);

  @NotNull
  ValidationResult prepareUpdate(@NotNull UpgradeSource.Type type,
                                 @NotNull UpgradeSettings settings,
                                 @NotNull Path tempDir);

  @NotNull
  Path getOldUpgradeDataBackupDirectory(@NotNull Path backupsDir) throws UpgradeValidationException;

  /**
   * backupsDir may be null; failures are signalled by UpgradeValidationException.
   */
  void backupAndCleanOldUpgradeData(@NotNull Path oldDataDir,
                                    @Nullable Path backupsDir) throws UpgradeValidationException;

  @Nullable
  String getMinimalCompatibleVersionForOldInstallationSource();
}
