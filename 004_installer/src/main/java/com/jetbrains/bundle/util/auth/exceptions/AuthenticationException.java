package com.jetbrains.bundle.util.auth.exceptions;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * A token was missing or refused.
 */
public class AuthenticationException extends Exception {
  /**
   * May be null; the exception carries the file, not the token.
   */
  private final File tokenStorage;

  public AuthenticationException(String message, @Nullable File tokenStorage) {
    super(message);
    this.tokenStorage = tokenStorage;
  }

  /**
   * The file that holds the expected token.
   */
  @Nullable
  public File getTokenStorage() {
    return tokenStorage;
  }
}
