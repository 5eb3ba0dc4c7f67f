/*
 * An ErrorResult reporting that an external hub URL failed validation, holding the
 * ValidationResult for that failure; extra is null because it uses the two-argument parent
 * constructor.
 */
package com.jetbrains.bundle.awc.model.error;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;

import org.jetbrains.annotations.NotNull;

public class ExternalHubUrlValidationFailureResult extends ErrorResult {

  @NotNull
  private final ValidationResult myValidationResult;

  public ExternalHubUrlValidationFailureResult(int code, String message, @NotNull ValidationResult validationResult) {
    super(code, message);
    myValidationResult = validationResult;
  }

  @NotNull
  public ValidationResult getValidationResult() {
    return myValidationResult;
  }
}
