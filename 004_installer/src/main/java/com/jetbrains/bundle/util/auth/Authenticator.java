package com.jetbrains.bundle.util.auth;

import com.jetbrains.bundle.util.auth.exceptions.AuthenticationException;

import org.jetbrains.annotations.Nullable;

/**
 * Lets a request through only with an accepted token; every refusal is an exception.
 */
public interface Authenticator {
  /**
   * The token may be null; a refusal is an AuthenticationException.
   */
  boolean authenticate(@Nullable String token) throws AuthenticationException;
}
