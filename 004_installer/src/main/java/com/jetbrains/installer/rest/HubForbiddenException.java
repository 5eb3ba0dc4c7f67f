/*
 * Checked servlet exception that carries the ValidationResult explaining why Hub refused a
 * request, and optionally wraps the Hub WebApplicationException behind it.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;

import javax.servlet.ServletException;
import javax.ws.rs.WebApplicationException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HubForbiddenException extends ServletException {
  ValidationResult validationResult;

  public HubForbiddenException(@NotNull ValidationResult validationResult) {
    // Used when the refusal is detected from data rather than from an HTTP error, so the cause is
    // null.
    this(null, validationResult);
  }

  public HubForbiddenException(@Nullable WebApplicationException cause, @NotNull ValidationResult validationResult) {
    super(cause);
    this.validationResult = validationResult;
  }

  public ValidationResult getValidationResult() {
    return validationResult;
  }
}
