/*
 * Base checked exception for the admin console, pairing a formatted ErrorMessage text with that
 * message's numeric code. The String-only constructors fall back to UNEXPECTED.
 */
package com.jetbrains.bundle.awc.exceptions;

/**
 * Main class for all admin console exceptions.
 */
public class AdminConsoleException extends Exception {
  private final int code;

  public AdminConsoleException(String message) {
    // The raw message fills the single %s of UNEXPECTED, e.g. "disk full" becomes "Unexpected
    // error occurred: disk full".
    this(ErrorMessage.UNEXPECTED, null, new String[]{message});
  }

  public AdminConsoleException(String message, Throwable e) {
    // The cause text is appended, e.g. "Load failed" with cause "timeout" becomes "Unexpected
    // error occurred: Load failed: timeout". A null cause adds nothing.
    this(ErrorMessage.UNEXPECTED, e, message + (e != null ? ": " + e.getMessage() : ""));
  }

  public AdminConsoleException(ErrorMessage errorMessage, String... params) {
    this(errorMessage, null, params);
  }

  public AdminConsoleException(ErrorMessage errorMessage, Throwable e, String... params) {
    super(errorMessage.getMessage(params), e);
    this.code = errorMessage.getCode();
  }

  public int getCode() {
    return code;
  }
}
