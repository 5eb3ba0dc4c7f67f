/*
 * Contract for checking an upgrade source argument of a given source type, declared to return a
 * non-null ValidationResult.
 */
package com.jetbrains.installer.validation.folder;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.blocks.UpgradeSource;

import org.jetbrains.annotations.NotNull;

public interface UpgradePathValidator {
  @NotNull
  ValidationResult checkPath(@NotNull UpgradeSource.Type type, @NotNull String upgradeFromArg);
}
