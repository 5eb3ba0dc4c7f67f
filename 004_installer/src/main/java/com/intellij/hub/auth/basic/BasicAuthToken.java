package com.intellij.hub.auth.basic;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * HTTP Basic credentials: a hub user's login and password, or a service's id and secret.
 */
public class BasicAuthToken {
  private final String login;
  private final String password;

  public BasicAuthToken(String login, String password) {
    this.login = login;
    this.password = password;
  }

  public String getAuthorizationHeader() {
    // Login "user" with password "pw" gives "Basic dXNlcjpwdw==".
    return "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
  }
}
