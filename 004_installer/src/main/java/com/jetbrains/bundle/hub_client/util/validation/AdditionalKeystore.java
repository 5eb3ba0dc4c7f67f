/*
 * Keeps an in-memory JKS keystore in step with a file: the constructor loads the file if present,
 * and each change (set, remove, import) updates the keystore and then rewrites the whole file.
 * Entries are stored under the lower-cased SHA-1 fingerprint that CertificateInfo computes, so
 * callers may pass either case. All methods that read or change entries are synchronized on this
 * object, but getKeyStore hands out the live keystore itself, and changes made through it reach
 * the file only on the next save.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The bundle's own trust store: certificates the user added (under their SHA-1 fingerprint),
 * kept in a JKS file that is written on every change.
 */
public class AdditionalKeystore {
  private final Path path;
  private final String password;
  private final KeyStore keyStore;

  public AdditionalKeystore(@NotNull Path path, @NotNull String password)
      throws KeyStoreException, IOException, CertificateException, NoSuchAlgorithmException {
    this.path = path;
    this.password = password;
    keyStore = KeyStore.getInstance("JKS");
    if (Files.exists(path)) {
      try (InputStream in = Files.newInputStream(path)) {
        keyStore.load(in, password.toCharArray());
      }
    } else {
      // Loading from null gives an empty keystore; the file is first written on the first change.
      keyStore.load(null, password.toCharArray());
    }
  }

  @NotNull
  public KeyStore getKeyStore() {
    return keyStore;
  }

  public String getKeyStorePassword() {
    return password;
  }

  public synchronized CertificateInfo[] getCertificates() {
    try {
      List<CertificateInfo> result = new ArrayList<>();
      // Entries whose certificate is not X.509 are left out of the result.
      for (String alias : Collections.list(keyStore.aliases())) {
        Certificate certificate = keyStore.getCertificate(alias);
        if (certificate instanceof X509Certificate) {
          result.add(new CertificateInfo((X509Certificate) certificate));
        }
      }
      return result.toArray(new CertificateInfo[0]);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot read keystore " + path, e);
    }
  }

  @Nullable
  public synchronized CertificateInfo getCertificate(@NotNull String fingerprint) {
    try {
      // Returns null when no entry has this fingerprint, since getCertificate yields null for an
      // unknown alias.
      Certificate certificate = keyStore.getCertificate(alias(fingerprint));
      return certificate instanceof X509Certificate ? new CertificateInfo((X509Certificate) certificate) : null;
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Cannot read keystore " + path, e);
    }
  }

  public synchronized void setCertificate(@NotNull String fingerprint, @NotNull CertificateInfo info)
      throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
    keyStore.setCertificateEntry(alias(fingerprint), info.getCertificate());
    // The file is rewritten after each single change, so a failing save leaves memory and file out
    // of step until the next successful one.
    save();
  }

  public synchronized void removeCertificate(@NotNull String fingerprint)
      throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
    keyStore.deleteEntry(alias(fingerprint));
    save();
  }

  /**
   * Adds the certificates of another keystore, such as the one of an installation being upgraded;
   * without one, nothing changes.
   */
  public synchronized void importKeyStore(@Nullable Path otherPath, @Nullable String otherPassword)
      throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
    if (otherPath == null || otherPassword == null || !Files.exists(otherPath)) {
      return;
    }
    // The other file is read with the platform's default keystore type, not JKS as for this one.
    KeyStore other = KeyStore.getInstance(KeyStore.getDefaultType());
    try (InputStream in = Files.newInputStream(otherPath)) {
      other.load(in, otherPassword.toCharArray());
    }
    for (String alias : Collections.list(other.aliases())) {
      Certificate certificate = other.getCertificate(alias);
      if (certificate instanceof X509Certificate) {
        // Aliases of the other store are not kept: each certificate is re-keyed by its own
        // fingerprint, so a certificate already present overwrites itself and two aliases holding
        // the same certificate end up as one entry.
        keyStore.setCertificateEntry(alias(new CertificateInfo((X509Certificate) certificate).getFingerprintSHA1()), certificate);
      }
    }
    // One save after the whole import, so a failed entry leaves the file unchanged.
    save();
  }

  private static String alias(String fingerprint) {
    // Fingerprints arrive upper-case from CertificateInfo; lower-casing, for example "AB01" to
    // "ab01", makes lookups by either case hit the same entry.
    return fingerprint.toLowerCase();
  }

  private void save() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
    // A bare file name has no parent, hence the check; otherwise missing directories are made
    // first.
    if (path.toAbsolutePath().getParent() != null) {
      Files.createDirectories(path.toAbsolutePath().getParent());
    }
    // newOutputStream truncates the existing file, so the keystore is written in full each time.
    try (OutputStream out = Files.newOutputStream(path)) {
      keyStore.store(out, password.toCharArray());
    }
  }
}
