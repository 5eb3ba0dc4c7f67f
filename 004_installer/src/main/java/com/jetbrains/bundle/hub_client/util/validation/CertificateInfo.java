/*
 * Holds a certificate as Base64 DER text, from which the certificate object is rebuilt on demand,
 * and keeps its SHA-1 fingerprint derived from the same bytes. Both the constructor and
 * setBase64Der recompute the fingerprint, so the two fields stay in step whichever way the object
 * is filled.
 */
package com.jetbrains.bundle.hub_client.util.validation;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.jetbrains.annotations.NotNull;

/**
 * An X.509 certificate as the client sees it: its DER bytes in Base64, from which the rest is
 * read, and its SHA-1 fingerprint, which names it in the keystore.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CertificateInfo {
  private String base64Der;
  private String fingerprintSHA1;

  public CertificateInfo() {
  }

  public CertificateInfo(@NotNull X509Certificate certificate) throws CertificateEncodingException, NoSuchAlgorithmException {
    this.base64Der = Base64.getEncoder().encodeToString(certificate.getEncoded());
    // The fingerprint is taken over the DER bytes, the same bytes the Base64 text holds.
    this.fingerprintSHA1 = fingerprint(certificate.getEncoded());
  }

  public String getBase64Der() {
    return base64Der;
  }

  public void setBase64Der(String base64Der) throws NoSuchAlgorithmException {
    this.base64Der = base64Der;
    // Invalid Base64 makes the decoder throw IllegalArgumentException before the fingerprint
    // changes, though base64Der is already set.
    this.fingerprintSHA1 = fingerprint(Base64.getDecoder().decode(base64Der));
  }

  /**
   * Upper-case hex without separators.
   */
  public String getFingerprintSHA1() {
    return fingerprintSHA1;
  }

  private static String fingerprint(byte[] der) throws NoSuchAlgorithmException {
    StringBuilder result = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-1").digest(der)) {
      // Two upper-case hex digits per digest byte, so the 20-byte SHA-1 gives 40 characters; a
      // byte of -1 prints as FF.
      result.append(String.format("%02X", b));
    }
    return result.toString();
  }

  /**
   * Kept out of JSON; only the Base64 text and fingerprint are sent.
   */
  @JsonIgnore
  public X509Certificate getCertificate() throws CertificateException {
    return (X509Certificate) CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64Der)));
  }
}
