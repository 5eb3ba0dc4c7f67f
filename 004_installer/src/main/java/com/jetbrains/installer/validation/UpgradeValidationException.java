/*
 * Wraps a single ErrorInfo in a checked exception, so upgrade validation can stop early and still
 * give the caller a structured error. The enum-based constructors use the constant's name as the
 * error code, with empty parameters unless some are given. getMessage returns the error's
 * description.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;

import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class UpgradeValidationException extends Exception {
  private ErrorInfo errorInfo;

  public UpgradeValidationException(@NotNull ErrorInfo errorInfo) {
    this.errorInfo = errorInfo;
  }

  public UpgradeValidationException(@NotNull Enum error, @NotNull String message, String property) {
    errorInfo = new ErrorInfo(error.name(), message, Collections.<String, String>emptyMap(), property);
  }

  public UpgradeValidationException(@NotNull Enum error, @NotNull String message, @NotNull Map<String, String> parameters, String property) {
    errorInfo = new ErrorInfo(error.name(), message, parameters, property);
  }

  @NotNull
  public ErrorInfo getErrorInfo() {
    return errorInfo;
  }

  @Override
  public String getMessage() {
      return errorInfo.getDescription();
  }
}
