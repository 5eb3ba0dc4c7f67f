/*
 * Pairs a loaded KeyStore with the store password, key alias and key password taken from
 * KeyStoreContent.KeyStoreInfo. The package-private constructor is called by resolveKeyStore. Each
 * password getter returns a new char array built from the stored string.
 */
package com.jetbrains.installer.model;

import java.security.KeyStore;

import org.jetbrains.annotations.NotNull;

public class KeyStoreHolder {
  @NotNull private final KeyStore keyStore;
  @NotNull private final KeyStoreContent.KeyStoreInfo keyStoreInfo;

  KeyStoreHolder(@NotNull KeyStore keyStore, @NotNull KeyStoreContent.KeyStoreInfo keyStoreInfo) {
    this.keyStore = keyStore;
    this.keyStoreInfo = keyStoreInfo;
  }

  @NotNull
  public KeyStore getKeyStore() {
    return keyStore;
  }

  @NotNull
  public char[] getPassword() {
    return keyStoreInfo.getPassword().toCharArray();
  }

  @NotNull
  public String getKeyAlias() {
    return keyStoreInfo.getAlias();
  }

  @NotNull
  public char[] getKeyPassword() {
    return keyStoreInfo.getAliasPassword().toCharArray();
  }
}
