/*
 * Signals that the Hub is busy with another action, using the ALREADY_IN_USE message and code 7.
 * All constructors funnel into the two-argument one.
 */
package com.jetbrains.bundle.awc.exceptions;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This exception is thrown when some other process is doing something with Hub.
 */
public class AlreadyInUseException extends AdminConsoleException {
  private static final String DEFAULT_ACTION_NAME = "some other action";

  public AlreadyInUseException() {
    this(null, null);
  }

  public AlreadyInUseException(@NotNull Throwable cause) {
    this(null, cause);
  }

  public AlreadyInUseException(@Nullable String action) {
    this(action, null);
  }

  public AlreadyInUseException(@Nullable String action, @Nullable Throwable cause) {
    // A null action falls back to the default name, giving "Already in use by some other action".
    super(ErrorMessage.ALREADY_IN_USE, cause, action != null ? action : DEFAULT_ACTION_NAME);
  }
}
