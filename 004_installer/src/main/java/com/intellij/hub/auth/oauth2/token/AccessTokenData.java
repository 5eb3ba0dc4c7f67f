package com.intellij.hub.auth.oauth2.token;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * What an access token grants: the client (a service) it was issued to, the user it acts for (none
 * for a service acting as itself), the services of its scope, and the time it expires.
 */
public class AccessTokenData {
  private final long expires;
  private final String clientUUID;
  private final String userUUID;
  private final String idToken;
  private final String[] scope;

  /**
   * @param period the seconds the token lives from now
   */
  public AccessTokenData(int period, String clientUUID, String userUUID, String idToken, String[] scope) {
    this(System.currentTimeMillis() + period * 1000L, clientUUID, userUUID, idToken, scope);
  }

  private AccessTokenData(long expires, String clientUUID, String userUUID, String idToken, String[] scope) {
    this.expires = expires;
    this.clientUUID = clientUUID;
    this.userUUID = userUUID;
    this.idToken = idToken;
    this.scope = scope;
  }

  public long getExpires() {
    return expires;
  }

  public String getClientUUID() {
    return clientUUID;
  }

  public String getUserUUID() {
    return userUUID;
  }

  public String getIdToken() {
    return idToken;
  }

  public List<String> getScope() {
    return Arrays.asList(scope);
  }

  /** The fields one a line (an absent one as an empty line), the scope separated by spaces; this is what is signed. */
  public byte[] getBytes() {
    String text = expires + "\n" + clientUUID + "\n" + nonNull(userUUID) + "\n" + nonNull(idToken) + "\n" + String.join(" ", scope);
    return text.getBytes(StandardCharsets.UTF_8);
  }

  /** The data that {@link #getBytes()} wrote. */
  static AccessTokenData fromBytes(byte[] bytes) {
    String[] lines = new String(bytes, StandardCharsets.UTF_8).split("\n", -1);
    if (lines.length != 5) {
      throw new IllegalArgumentException("Not an access token");
    }
    String[] scope = lines[4].isEmpty() ? new String[0] : lines[4].split(" ");
    return new AccessTokenData(Long.parseLong(lines[0]), lines[1], nullIfEmpty(lines[2]), nullIfEmpty(lines[3]), scope);
  }

  private static String nonNull(String s) {
    return s == null ? "" : s;
  }

  private static String nullIfEmpty(String s) {
    return s.isEmpty() ? null : s;
  }
}
