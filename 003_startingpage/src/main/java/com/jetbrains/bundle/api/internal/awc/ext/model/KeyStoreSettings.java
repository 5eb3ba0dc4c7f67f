package com.jetbrains.bundle.api.internal.awc.ext.model;

import java.io.File;

/**
 * The keystore of certificates the product trusts besides the system's, and its password.
 */
public class KeyStoreSettings {
  /**
   * AdminConsole builds both values from the wizard's additional-keystore parameters.
   */
  private final File keyStoreFile;
  private final String keyStorePassword;

  public KeyStoreSettings(File keyStoreFile, String keyStorePassword) {
    this.keyStoreFile = keyStoreFile;
    this.keyStorePassword = keyStorePassword;
  }

  public File getKeyStoreFile() {
    return keyStoreFile;
  }

  public String getKeyStorePassword() {
    return keyStorePassword;
  }
}
