/*
 * Holds what checking an upgrade source produces: properties read from it, the collected
 * validation errors, and a prepared source location that stays null until code in this package
 * sets it.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;

import java.nio.file.Path;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UpgradeSourceValidationResult {
  private Properties properties = new Properties();
  private ValidationResult validationResult = new ValidationResult();
  private Path preparedSourceLocation;

  @Nullable
  public Path getPreparedSourceLocation() {
    return preparedSourceLocation;
  }

  @NotNull
  public Properties getProperties() {
    return properties;
  }

  @NotNull
  public ValidationResult getValidationResult() {
    return validationResult;
  }

  /**
   * Package-private, so only validation code in this package can record the prepared location.
   */
  void setPreparedSourceLocation(Path preparedSourceLocation) {
    this.preparedSourceLocation = preparedSourceLocation;
  }
}
