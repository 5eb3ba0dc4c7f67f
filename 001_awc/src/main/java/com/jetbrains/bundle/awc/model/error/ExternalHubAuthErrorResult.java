/*
 * An ErrorResult for failed authentication against an external hub, carrying the hub's Error
 * object; extra stays null.
 */
package com.jetbrains.bundle.awc.model.error;

import com.intellij.hub.core.Error;

public class ExternalHubAuthErrorResult extends ErrorResult {

  private final Error error;

  public ExternalHubAuthErrorResult(int code, String message, Error error) {
    super(code, message);
    this.error = error;
  }

  public Error getError() {
    return error;
  }
}
