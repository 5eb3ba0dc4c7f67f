/*
 * Wraps any failure talking to an external Hub as EXTERNAL_HUB_ERROR, naming the Hub URL.
 */
package com.jetbrains.bundle.awc.exceptions;

import org.jetbrains.annotations.NotNull;

public class ExternalHubWrappedException extends AdminConsoleException {

  public ExternalHubWrappedException(String hubUrl, @NotNull Throwable cause) {
    super(ErrorMessage.EXTERNAL_HUB_ERROR, cause, hubUrl);
  }
}
