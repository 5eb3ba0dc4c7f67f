/*
 * Contract for one check on an install path string: returns an error describing the problem, or
 * null when it passes.
 */
package com.jetbrains.installer.validation.folder;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface InstallPathValidator {
  @Nullable
  ErrorInfo checkPath(@NotNull String rawPathStr, @NotNull String fieldPath);
}
