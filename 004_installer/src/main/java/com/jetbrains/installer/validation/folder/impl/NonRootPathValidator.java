/*
 * Rejects a path that is a file-system root, and reports an unparsable path string as an invalid
 * location.
 */
package com.jetbrains.installer.validation.folder.impl;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.installer.validation.ValidationError;
import com.jetbrains.installer.validation.folder.InstallPathValidator;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.stereotype.Component;

@Component
public class NonRootPathValidator implements InstallPathValidator {
  @Override
  @Nullable
  public ErrorInfo checkPath(@NotNull String rawPathStr, @NotNull String fieldPath) {
    final Path path;
    try {
      path = Paths.get(rawPathStr);
    } catch (InvalidPathException e) {
      return ValidationError.INVALID_LOCATION.toErrorInfo(
        Collections.singletonMap("message", e.getMessage()),
        "Cannot check location: " + e.getMessage(), fieldPath);
    }
    // Paths.get of "/" or "C:\" has no parent, so it fails, while "/opt" has parent "/" and
    // passes. A single relative name such as "data", or the empty string, also has no parent and
    // is rejected.
    if (path.getParent() == null) {
      return ValidationError.LOCATION_MUST_NOT_BE_FILE_SYSTEM_ROOT.toErrorInfo(fieldPath);
    }
    return null;
  }
}
