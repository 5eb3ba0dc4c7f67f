package com.jetbrains.bundle.util.auth.impl;

import com.jetbrains.bundle.api.internal.auth.AuthResult;
import com.jetbrains.bundle.api.internal.auth.AuthService;
import com.jetbrains.bundle.util.auth.Authenticator;
import com.jetbrains.bundle.util.auth.exceptions.AuthenticationException;
import com.jetbrains.bundle.util.auth.exceptions.TooManyFailedAuthAttemptsException;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Asks the auth service about each token. After MAX_FAILED_ATTEMPTS refusals in a row no token
 * is checked until WAIT_MILLIS have passed since the last refusal, so the token cannot be guessed
 * by trying.
 */
public class SimpleAuthenticator implements Authenticator {
  static final int MAX_FAILED_ATTEMPTS = 5;
  static final long WAIT_MILLIS = 30_000;

  private final AuthService authService;
  private int failedAttempts;
  private long lastFailure;
  private File tokenStorage;

  public SimpleAuthenticator(@NotNull AuthService authService) {
    this.authService = authService;
  }

  /**
   * Synchronized so that the count and the time of the last refusal change together across
   * threads.
   */
  @Override
  public synchronized boolean authenticate(@Nullable String token) throws AuthenticationException {
    // Before any refusal lastFailure is 0, so this is negative and never blocks.
    long wait = lastFailure + WAIT_MILLIS - System.currentTimeMillis();
    // Both conditions must hold. The count is not reset when the wait ends, so after five refusals
    // one more refusal starts a new lockout at once.
    if (failedAttempts >= MAX_FAILED_ATTEMPTS && wait > 0) {
      throw new TooManyFailedAuthAttemptsException(tokenStorage, wait, failedAttempts);
    }
    // A null token is still sent to the service as an empty string, but it is always counted as a
    // refusal.
    AuthResult result = authService.authenticate(token != null ? token : "");
    if (token == null || result.getCode() != AuthResult.Code.SUCCESS) {
      failedAttempts++;
      lastFailure = System.currentTimeMillis();
      // Kept so a later lockout exception can name the same token storage.
      tokenStorage = result.getTokenStorage();
      throw new AuthenticationException("Invalid auth token", result.getTokenStorage());
    }
    // Only a success resets the count.
    failedAttempts = 0;
    return true;
  }
}
