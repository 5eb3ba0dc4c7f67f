package com.jetbrains.bundle.hub_client.util.validation;

import org.jetbrains.annotations.NotNull;

/**
 * Carries a failed validation to the error handler, which sends its result to the client.
 */
public class ValidationException extends RuntimeException {
  private final ValidationResult result;

  public ValidationException(@NotNull ValidationResult result) {
    // The message lists every error's field and description, as ValidationResult.toString gives
    // them.
    super(result.toString());
    this.result = result;
  }

  public ValidationException(@NotNull ErrorInfo error) {
    // Wraps the single error in a new result.
    this(singleError(error));
  }

  @NotNull
  public ValidationResult getResult() {
    return result;
  }

  private static ValidationResult singleError(ErrorInfo error) {
    ValidationResult result = new ValidationResult();
    result.addError(error);
    return result;
  }
}
