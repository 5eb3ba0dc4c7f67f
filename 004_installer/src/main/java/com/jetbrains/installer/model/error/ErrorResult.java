/*
 * Immutable error payload made of a code, a message and optional extra data; the two shorter
 * constructors both delegate to the three-argument one, which alone assigns the fields.
 */
package com.jetbrains.installer.model.error;

public class ErrorResult {
  private final String code;
  private final String message;
  private final ExtraInfo extra;

  public ErrorResult(String code, String message) {
    // The cast selects the ExtraInfo overload, so extra stays null instead of being wrapped.
    this(code, message, (ExtraInfo) null);
  }

  /**
   * Any object, null included, is wrapped, so getExtra never returns null for results built here.
   */
  public ErrorResult(String code, String message, Object extra) {
    this(code, message, new ExtraInfo(extra));
  }

  public ErrorResult(String code, String message, ExtraInfo extra) {
    this.code = code;
    this.message = message;
    this.extra = extra;
  }

  public String getCode() {
    return code;
  }

  public String getMessage() {
    return message;
  }

  public ExtraInfo getExtra() {
    return extra;
  }
}
