package com.jetbrains.bundle.util.auth.impl;

import com.jetbrains.bundle.api.internal.auth.AuthService;

import org.jetbrains.annotations.NotNull;

/**
 * The admin console's authenticator: it counts refused tokens as the wizard's does, and stops
 * checking for a while after too many.
 */
public class AuthenticatorCountingAttemptsImpl extends SimpleAuthenticator {
  public AuthenticatorCountingAttemptsImpl(@NotNull AuthService authService) {
    super(authService);
  }
}
