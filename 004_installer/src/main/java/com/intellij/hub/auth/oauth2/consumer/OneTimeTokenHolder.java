package com.intellij.hub.auth.oauth2.consumer;

import com.intellij.hub.auth.basic.BasicAuthToken;

/**
 * Holds a token given once by the user, such as a login and password, that is never refreshed.
 */
public class OneTimeTokenHolder implements TokenHolder {
  private final BasicAuthToken token;

  public OneTimeTokenHolder(BasicAuthToken token) {
    this.token = token;
  }

  @Override
  public String getAuthorizationHeader() {
    return token.getAuthorizationHeader();
  }
}
