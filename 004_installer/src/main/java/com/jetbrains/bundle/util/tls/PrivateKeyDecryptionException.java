package com.jetbrains.bundle.util.tls;

/**
 * An encrypted private key could not be decrypted; the cause tells why.
 */
public class PrivateKeyDecryptionException extends Exception {
  /**
   * Thrown for a wrong or missing passphrase as well as for a key that cannot be read.
   */
  public PrivateKeyDecryptionException(String message, Throwable cause) {
    super(message, cause);
  }
}
