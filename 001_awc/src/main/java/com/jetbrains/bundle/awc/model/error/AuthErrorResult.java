/*
 * An ErrorResult for authentication that adds a token-storage string; it uses the two-argument
 * parent constructor, so extra is null.
 */
package com.jetbrains.bundle.awc.model.error;

public class AuthErrorResult extends ErrorResult {

  private final String awcTokenStorage;

  public AuthErrorResult(int code, String message, String awcTokenStorage) {
    super(code, message);
    this.awcTokenStorage = awcTokenStorage;
  }

  public String getAwcTokenStorage() {
    return awcTokenStorage;
  }
}
