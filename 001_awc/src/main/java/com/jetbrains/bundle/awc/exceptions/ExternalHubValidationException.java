/*
 * Reports an invalid Hub URL under code 1. It also carries the ValidationResult so callers can
 * inspect why validation failed, beyond the message text.
 */
package com.jetbrains.bundle.awc.exceptions;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;

import org.jetbrains.annotations.NotNull;

/**
 * External Hub cannot be validated exception
 */
public class ExternalHubValidationException extends AdminConsoleException {
  /**
   * Set by both constructors and never null, so getValidationResult() needs no null check.
   */
  @NotNull private final ValidationResult myValidationResult;

  public ExternalHubValidationException(@NotNull ValidationResult validationResult, String hubUrl) {
    super(ErrorMessage.HUB_URL_IS_INVALID, hubUrl);
    myValidationResult = validationResult;
  }

  /**
   * Same as the two-argument form, but keeps the underlying failure as the exception cause.
   */
  public ExternalHubValidationException(@NotNull ValidationResult validationResult, Throwable cause, String hubUrl) {
    super(ErrorMessage.HUB_URL_IS_INVALID, cause, hubUrl);
    myValidationResult = validationResult;
  }

  @NotNull
  public ValidationResult getValidationResult() {
    return myValidationResult;
  }
}
