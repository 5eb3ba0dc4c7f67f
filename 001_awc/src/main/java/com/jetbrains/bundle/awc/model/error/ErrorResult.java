/*
 * Immutable error payload made of a numeric code, a message and an optional ExtraInfo.
 */
package com.jetbrains.bundle.awc.model.error;

public class ErrorResult {

  private final int code;
  private final String message;
  private final ExtraInfo extra;

  public ErrorResult(int code, String message) {
    // The cast selects the ExtraInfo overload over the Object one, so extra stays null instead of
    // wrapping a null cause.
    this(code, message, (ExtraInfo) null);
  }

  /**
   * Any cause, null included, is wrapped in a new ExtraInfo, so getExtra is non-null on this path.
   */
  public ErrorResult(int code, String message, Object cause) {
    this(code, message, new ExtraInfo(cause));
  }

  public ErrorResult(int code, String message, ExtraInfo extra) {
    this.code = code;
    this.message = message;
    this.extra = extra;
  }

  public int getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public ExtraInfo getExtra() {
    return extra;
  }
}
