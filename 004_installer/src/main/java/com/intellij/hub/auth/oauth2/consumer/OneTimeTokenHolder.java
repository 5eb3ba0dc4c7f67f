package com.intellij.hub.auth.oauth2.consumer;

import com.intellij.hub.auth.basic.BasicAuthToken;
import com.intellij.hub.auth.oauth2.token.AccessToken;

/**
 * Holds a token given once by the user, such as a login and password or an access token, that is
 * never refreshed.
 */
public class OneTimeTokenHolder implements TokenHolder {
  private final String authorizationHeader;

  public OneTimeTokenHolder(BasicAuthToken token) {
    // Built once here; the token is not read again.
    this.authorizationHeader = token.getAuthorizationHeader();
  }

  public OneTimeTokenHolder(AccessToken token) {
    // For example "Bearer " followed by the dotted data.version.signature form.
    this.authorizationHeader = token.getType() + " " + token.encode();
  }

  @Override
  public String getAuthorizationHeader() {
    return authorizationHeader;
  }
}
