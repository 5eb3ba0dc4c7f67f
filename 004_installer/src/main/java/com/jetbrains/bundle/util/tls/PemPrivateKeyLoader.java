/*
 * Scans PEM text object by object with Bouncy Castle's PEMParser and returns the first private key
 * it meets as a JCA PrivateKey. Plain PKCS#1 key pairs and PKCS#8 keys are converted directly.
 * Encrypted ones are first decrypted with the passphrase, and any decryption failure becomes
 * PrivateKeyDecryptionException, including a missing passphrase. Objects of other kinds, such as
 * certificates, are skipped.
 */
package com.jetbrains.bundle.util.tls;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads a private key from PEM text: PKCS#1 or PKCS#8, plain or encrypted with the passphrase.
 */
public class PemPrivateKeyLoader {
  private final byte[] pem;
  private final String passphrase;

  public PemPrivateKeyLoader(@NotNull byte[] pem, @Nullable String passphrase) {
    this.pem = pem;
    this.passphrase = passphrase;
  }

  /**
   * Null when the text holds no private key.
   */
  @Nullable
  public PrivateKey load() throws IOException, PrivateKeyDecryptionException {
    JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
    // US-ASCII is enough because PEM is Base64 text with ASCII headers; try-with-resources closes
    // the parser on every return path.
    try (PEMParser parser = new PEMParser(new InputStreamReader(new ByteArrayInputStream(pem), StandardCharsets.US_ASCII))) {
      Object object;
      // readObject returns null at the end of the text, which ends the loop with no key found.
      while ((object = parser.readObject()) != null) {
        if (object instanceof PEMKeyPair) {
          return converter.getPrivateKey(((PEMKeyPair) object).getPrivateKeyInfo());
        }
        if (object instanceof PrivateKeyInfo) {
          return converter.getPrivateKey((PrivateKeyInfo) object);
        }
        if (object instanceof PEMEncryptedKeyPair) {
          try {
            // password() throws IllegalArgumentException when the passphrase is missing or blank,
            // and the catch below wraps that too.
            PEMKeyPair pair = ((PEMEncryptedKeyPair) object).decryptKeyPair(new JcePEMDecryptorProviderBuilder().build(password()));
            return converter.getPrivateKey(pair.getPrivateKeyInfo());
          } catch (Exception e) {
            throw new PrivateKeyDecryptionException("Cannot decrypt the private key", e);
          }
        }
        if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
          try {
            PrivateKeyInfo info = ((PKCS8EncryptedPrivateKeyInfo) object)
                .decryptPrivateKeyInfo(new JceOpenSSLPKCS8DecryptorProviderBuilder().build(password()));
            return converter.getPrivateKey(info);
          } catch (Exception e) {
            throw new PrivateKeyDecryptionException("Cannot decrypt the private key", e);
          }
        }
      }
    }
    return null;
  }

  private char[] password() {
    // A passphrase made only of spaces counts as none and is refused just like null.
    if (passphrase == null || passphrase.trim().isEmpty()) {
      throw new IllegalArgumentException("The private key is encrypted, but no passphrase is given");
    }
    return passphrase.toCharArray();
  }
}
