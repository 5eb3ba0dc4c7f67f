/*
 * Invalid-token result that adds how long the client must wait and how many failed attempts
 * occurred; the awcTokenStorage argument becomes the inherited wizard token storage.
 */
package com.jetbrains.installer.model.error;

public class TooManyFailedAuthAttemptsResult extends InvalidAuthTokenResult {

  /**
   * Stored as given, with no check on its range.
   */
  private final long timeToWaitInMillis;
  private final int failedAttemptsCount;

  public TooManyFailedAuthAttemptsResult(String code, String message, long timeToWaitInMillis, int failedAttemptsCount, String awcTokenStorage) {
    super(code, message, awcTokenStorage);
    this.timeToWaitInMillis = timeToWaitInMillis;
    this.failedAttemptsCount = failedAttemptsCount;
  }

  public long getTimeToWaitInMillis() {
    return timeToWaitInMillis;
  }

  public int getFailedAttemptsCount() {
    return failedAttemptsCount;
  }
}
