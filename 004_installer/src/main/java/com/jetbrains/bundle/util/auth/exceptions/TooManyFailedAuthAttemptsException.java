/*
 * Carries how long token checks stay paused and how many refusals in a row caused the pause, so a
 * caller can say when to retry.
 */
package com.jetbrains.bundle.util.auth.exceptions;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Tokens are not checked for a while after too many refused ones.
 */
public class TooManyFailedAuthAttemptsException extends AuthenticationException {
  /**
   * Time left until tokens are checked again; SimpleAuthenticator passes a positive value.
   */
  private final long intervalToWaitInMillis;
  private final int failedAttemptsCount;

  public TooManyFailedAuthAttemptsException(@Nullable File tokenStorage, long intervalToWaitInMillis, int failedAttemptsCount) {
    super("Too many failed authentication attempts", tokenStorage);
    this.intervalToWaitInMillis = intervalToWaitInMillis;
    this.failedAttemptsCount = failedAttemptsCount;
  }

  public long getIntervalToWaitInMillis() {
    return intervalToWaitInMillis;
  }

  public int getFailedAttemptsCount() {
    return failedAttemptsCount;
  }
}
