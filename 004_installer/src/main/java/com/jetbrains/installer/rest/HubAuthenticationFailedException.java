/*
 * Checked servlet exception that pairs a failed JAX-RS call, kept as its cause, with the
 * ValidationResult describing the failure, so a handler can read both.
 */
package com.jetbrains.installer.rest;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;

import javax.servlet.ServletException;
import javax.ws.rs.WebApplicationException;

public class HubAuthenticationFailedException extends ServletException {
  private final ValidationResult validationResult;

  public HubAuthenticationFailedException(WebApplicationException webApplicationException, ValidationResult validationResult) {
    super(webApplicationException);
    this.validationResult = validationResult;
  }

  public ValidationResult getValidationResult() {
    return validationResult;
  }
}
