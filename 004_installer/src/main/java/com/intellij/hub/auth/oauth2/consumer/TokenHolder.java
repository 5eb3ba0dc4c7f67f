package com.intellij.hub.auth.oauth2.consumer;

/**
 * Gives the Authorization header with which a hub client signs its requests.
 */
public interface TokenHolder {
  /**
   * The whole header value, scheme included.
   */
  String getAuthorizationHeader();
}
