package com.jetbrains.bundle.util.tls;

/**
 * A keystore could not be built from the PEM files given.
 */
public class KeyStoreGenerationException extends Exception {
  /**
   * The message names the keystore and the cause's message; the cause keeps the details.
   */
  public KeyStoreGenerationException(String message, Throwable cause) {
    super(message, cause);
  }
}
