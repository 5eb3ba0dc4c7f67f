package com.jetbrains.bundle.api.internal.auth;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The answer to a token check, with the file where the expected token is kept, so that a refusal
 * can tell the user where to find it.
 */
public class AuthResult {
  public enum Code { SUCCESS, FAILED }

  private final Code code;
  /**
   * Null when the result carries no text.
   */
  private final String message;
  /**
   * Null when there is no file to point the user to.
   */
  private final File tokenStorage;

  public AuthResult(@NotNull Code code, @Nullable String message, @Nullable File tokenStorage) {
    this.code = code;
    this.message = message;
    this.tokenStorage = tokenStorage;
  }

  @NotNull
  public Code getCode() {
    return code;
  }

  @Nullable
  public String getMessage() {
    return message;
  }

  @Nullable
  public File getTokenStorage() {
    return tokenStorage;
  }
}
