package com.jetbrains.bundle.api.internal.auth;

import org.jetbrains.annotations.NotNull;

/**
 * Checks a token that a web app of the bundle was given.
 */
public interface AuthService {
  /**
   * Annotated never to return null; a refused token comes back as a FAILED code.
   */
  @NotNull
  AuthResult authenticate(@NotNull String token);
}
