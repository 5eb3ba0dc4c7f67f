package com.intellij.hub.auth.oauth2.token;

import java.util.Base64;
import java.util.List;

/**
 * An access token the hub issued: its data, signed by the hub's key of the given version. Sent as
 * "Bearer" + {@link #encode()}.
 */
public class AccessToken {
  private final AccessTokenData data;
  private final int keyVersion;
  private final byte[] signature;

  public AccessToken(AccessTokenData data, int keyVersion, byte[] signature) {
    this.data = data;
    this.keyVersion = keyVersion;
    this.signature = signature;
  }

  public AccessTokenData getData() {
    return data;
  }

  public int getKeyVersion() {
    return keyVersion;
  }

  public byte[] getSignature() {
    return signature;
  }

  public List<String> getScope() {
    return data.getScope();
  }

  /** Seconds until the token expires; 0 once it has. */
  public int getTtlSeconds() {
    return (int) Math.max(0, (data.getExpires() - System.currentTimeMillis()) / 1000);
  }

  public boolean isExpired() {
    return data.getExpires() <= System.currentTimeMillis();
  }

  public String getType() {
    return "Bearer";
  }

  /** The data, the key version and the signature, each URL-safe Base64, joined by dots. */
  public String encode() {
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    return encoder.encodeToString(data.getBytes()) + "." + keyVersion + "." + encoder.encodeToString(signature);
  }

  /**
   * The token that {@link #encode()} wrote; its signature is not checked here.
   *
   * @throws IllegalArgumentException when the text is not such a token
   */
  public static AccessToken decode(String text) {
    String[] parts = text.trim().split("\\.");
    if (parts.length != 3) {
      throw new IllegalArgumentException("Not an access token");
    }
    Base64.Decoder decoder = Base64.getUrlDecoder();
    return new AccessToken(AccessTokenData.fromBytes(decoder.decode(parts[0])), Integer.parseInt(parts[1]), decoder.decode(parts[2]));
  }
}
