/*
 * An ErrorResult for repeated authentication failures, reporting the wait time in milliseconds,
 * the failed-attempt count and the token-storage value.
 */
package com.jetbrains.bundle.awc.model.error;

public class TooManyFailedAuthAttemptsResult extends ErrorResult {

  private final long timeToWaitInMillis;
  private final String awcTokenStorage;
  private final int failedAttemptsCount;

  /**
   * Parameter order differs from field order: the wait time comes before the attempt count, and
   * the token storage is last.
   */
  public TooManyFailedAuthAttemptsResult(int code, String message, long timeToWaitInMillis, int failedAttemptsCount, String awcTokenStorage) {
    super(code, message);
    this.timeToWaitInMillis = timeToWaitInMillis;
    this.failedAttemptsCount = failedAttemptsCount;
    this.awcTokenStorage = awcTokenStorage;
  }

  public long getTimeToWaitInMillis() {
    return timeToWaitInMillis;
  }

  public String getAwcTokenStorage() {
    return awcTokenStorage;
  }

  public int getFailedAttemptsCount() {
    return failedAttemptsCount;
  }
}
