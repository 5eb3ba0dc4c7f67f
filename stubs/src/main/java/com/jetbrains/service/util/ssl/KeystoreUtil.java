// Stand-in for the bundle platform's KeystoreUtil: loads keystores and turns a server keystore
// into a trust store.
package com.jetbrains.service.util.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Collections;

public final class KeystoreUtil {
  private KeystoreUtil() {
  }

  /**
   * Loads a JKS or PKCS12 keystore; a wrong password or a broken file throws.
   */
  public static KeyStore loadKeyStore(Path path, String password) throws IOException, GeneralSecurityException {
    IOException failure = null;
    for (String type : new String[]{"JKS", "PKCS12"}) {
      KeyStore keyStore = KeyStore.getInstance(type);
      try (InputStream in = Files.newInputStream(path)) {
        keyStore.load(in, password.toCharArray());
        return keyStore;
      } catch (IOException e) {
        failure = failure == null ? e : failure;
      }
    }
    throw failure;
  }

  /**
   * Replaces each private key entry by a trusted entry of its certificate, under the same alias.
   */
  public static void removeServerPrivateKey(KeyStore keyStore) throws GeneralSecurityException {
    for (String alias : Collections.list(keyStore.aliases())) {
      if (keyStore.isKeyEntry(alias)) {
        Certificate certificate = keyStore.getCertificate(alias);
        keyStore.deleteEntry(alias);
        if (certificate != null) {
          keyStore.setCertificateEntry(alias, certificate);
        }
      }
    }
  }
}
