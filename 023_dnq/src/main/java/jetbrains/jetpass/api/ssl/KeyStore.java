package jetbrains.jetpass.api.ssl;

import jetbrains.jetpass.api.IdItem;

/**
 * A stored key with its certificate, used for TLS and signing.
 */
public interface KeyStore extends IdItem {
    String getName();

    /**
     * The key bytes and password; what the certificate says is read through getCertificate.
     */
    KeyStoreData getData();

    CertificateInfo getCertificate();
}
