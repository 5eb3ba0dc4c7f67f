/*
 * Steers the user toward an upgrade: when the entered path is an existing directory that
 * BundleUpgradeHelper.canBeOldDataDir accepts, it returns a try-upgrade-instead error carrying the
 * directory in the dir parameter. Unparsable strings give an invalid-location error; missing paths
 * and regular files pass.
 */
package com.jetbrains.installer.validation.folder.impl;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.installer.validation.BundleUpgradeHelper;
import com.jetbrains.installer.validation.ValidationError;
import com.jetbrains.installer.validation.folder.InstallPathValidator;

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
public class OldDataPathValidator implements InstallPathValidator {
  @Autowired
  BundleUpgradeHelper upgradeHelper;

  @Override
  @Nullable
  public ErrorInfo checkPath(@NotNull String rawPathStr, @NotNull String fieldPath) {
    final Path path;
    try {
      path = Paths.get(rawPathStr);
    } catch (InvalidPathException e) {
      return ValidationError.INVALID_LOCATION.toErrorInfo(
        Collections.singletonMap("message", e.getMessage()),
        e.getMessage(), fieldPath);
    }
    // The existence and directory checks run first, so canBeOldDataDir is asked only about
    // directories that exist.
    if (Files.exists(path) && Files.isDirectory(path) && upgradeHelper.canBeOldDataDir(path)) {
      return ValidationError.TRY_TO_USE_UPGRADE_INSTEAD.toErrorInfo(
        Collections.singletonMap("dir", path.toString()), fieldPath);
    }
    return null;
  }
}
