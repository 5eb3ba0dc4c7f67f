/*
 * Turns PEM text into a JKS keystore held in memory. PemPrivateKeyLoader reads the private key,
 * and the certificate file and the optional chain file are parsed as X.509 and appended in that
 * order. The key and the chain go under one alias, protected by the keystore password. Every
 * failure is rethrown as KeyStoreGenerationException naming the path.
 */
package com.jetbrains.bundle.util.tls;

import java.io.ByteArrayInputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds an in-memory keystore holding a server's private key and its certificate chain, from
 * PEM files.
 */
public final class KeyStoreGenerator {
  private KeyStoreGenerator() {
  }

  /**
   * @param path the keystore file the key is meant for; it names the keystore in errors only
   */
  @NotNull
  public static KeyStore generate(@NotNull Path path, @NotNull String password, @NotNull String alias,
                                  @NotNull byte[] privateKeyPem, @Nullable String passphrase,
                                  @NotNull byte[] certificatePem, @Nullable byte[] chainPem) throws KeyStoreGenerationException {
    try {
      PrivateKey key = new PemPrivateKeyLoader(privateKeyPem, passphrase).load();
      if (key == null) {
        throw new IllegalArgumentException("No private key found");
      }
      CertificateFactory factory = CertificateFactory.getInstance("X.509");
      // Certificates from the certificate file stay ahead of those from the chain file, each in
      // file order.
      List<Certificate> chain = new ArrayList<>(factory.generateCertificates(new ByteArrayInputStream(certificatePem)));
      if (chainPem != null) {
        chain.addAll(factory.generateCertificates(new ByteArrayInputStream(chainPem)));
      }
      if (chain.isEmpty()) {
        throw new IllegalArgumentException("No certificate found");
      }
      KeyStore keyStore = KeyStore.getInstance("JKS");
      // Loading from a null stream creates an empty keystore; without this step setKeyEntry would
      // throw.
      keyStore.load(null, password.toCharArray());
      keyStore.setKeyEntry(alias, key, password.toCharArray(), chain.toArray(new Certificate[0]));
      return keyStore;
    } catch (Exception e) {
      throw new KeyStoreGenerationException("Cannot build keystore " + path + ": " + e.getMessage(), e);
    }
  }
}
