/*
 * Rejects a data directory that already exists and is not empty, while a missing path passes. A
 * path string that cannot be parsed yields an invalid-location error. Outside JAR installations
 * the emptiness test is delegated to SystemUtil.checkExistingEmptyFolder, whose non-null message
 * becomes the error. For JAR installations the directory is listed directly, ignoring a conf entry
 * only when the folder equals the default data directory.
 */
package com.jetbrains.installer.validation.folder.impl;

import com.jetbrains.bundle.BundleInstallationType;
import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.installer.model.BundleDefaults;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.validation.ValidationError;
import com.jetbrains.installer.validation.folder.InstallPathValidator;
import com.jetbrains.service.util.SystemUtil;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CleanDataFolderValidator implements InstallPathValidator {
  @Autowired
  WizardBackendConfig wizardBackendConfig;

  @Autowired
  private BundleDefaults bundleDefaults;

  @Override
  @Nullable
  public ErrorInfo checkPath(@NotNull String path, @NotNull String propertyName) {
    final Path folderPath;
    try {
     folderPath = Paths.get(path);
    } catch (InvalidPathException e) {
      return ValidationError.INVALID_LOCATION.toErrorInfo(
        Collections.singletonMap("message", e.getMessage()),
        e.getMessage(), propertyName);
    }
    // A directory that does not exist yet counts as clean, so it is accepted without being listed.
    if (!Files.exists(folderPath)) {
      return null;
    }
    if (BundleInstallationType.JAR != wizardBackendConfig.getInstallationType()) {
      String checkResult = SystemUtil.checkExistingEmptyFolder(folderPath);
      if (checkResult == null) {
        return null;
      } else {
        return ValidationError.INVALID_LOCATION.toErrorInfo(Collections.singletonMap("message", checkResult), checkResult, propertyName);
      }
    } else {
      // A "conf" entry is tolerated only inside the default data directory
      try(DirectoryStream<Path> dirStream = Files.newDirectoryStream(folderPath, new DirectoryStream.Filter<Path>() {
        public boolean accept(Path entry) {
          // Example: with default data dir /data and folder /data, an entry named conf is filtered
          // out; in any other folder conf counts as an unexpected entry. Comparison uses
          // Path.equals, so both strings must parse to equal paths.
          return !"conf".equals(entry.toFile().getName()) || ! Paths.get(bundleDefaults.getDataDir()).equals(folderPath);
        }
      })) {
        String errorMessage = String.format("Failed to check %s", folderPath);
        // One remaining entry is enough to fail; try-with-resources closes the stream either way.
        return !dirStream.iterator().hasNext() ? null :
                       ValidationError.INVALID_LOCATION.toErrorInfo(
                         Collections.singletonMap("message", String.format("Directory %s contains unexpected entries", folderPath)),
                         errorMessage, propertyName);
      } catch (IOException e) {
        // A listing failure, such as the path being a regular file rather than a directory, is
        // reported as an invalid location too.
        String errorMessage = String.format("Failed to check %s", folderPath);
        return ValidationError.INVALID_LOCATION.toErrorInfo(Collections.singletonMap("message", e.getMessage()), errorMessage, propertyName);
      }
    }
  }
}
