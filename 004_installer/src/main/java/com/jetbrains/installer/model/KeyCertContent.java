/*
 * Holds a PEM private key, an optional passphrase, a certificate and an optional certificate chain
 * as JSON-bound strings, and turns them into validation errors, an in-memory keystore, or files on
 * disk. doValidate parses the key and certificates and records every problem in the shared
 * ValidationResult under the JSON field name that caused it. It then checks that the key matches
 * the certificate for its algorithm and that the chain signed the certificate, and finally derives
 * certificate info. buildKeyStore and dumpSecureFiles read the same fields, so those fields must
 * be set through the setters or Jackson before either is called.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.hub_client.util.validation.CertificateInfo;
import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.bundle.util.tls.KeyStoreGenerationException;
import com.jetbrains.bundle.util.tls.KeyStoreGenerator;
import com.jetbrains.bundle.util.tls.PemPrivateKeyLoader;
import com.jetbrains.bundle.util.tls.PrivateKeyDecryptionException;
import com.jetbrains.installer.model.blocks.BlockProperty;
import com.jetbrains.installer.validation.ValidationError;
import com.jetbrains.service.util.BundleProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Errors are attached to the JSON property names declared below, so each message lands on the
 * input field that caused it.
 */
public class KeyCertContent extends SecureContent {
    /**
     * Bundle property name that the BlockProperty annotation binds to the passphrase field.
     */
    private static final String BUNDLE_PRIVATE_KEY_PASSPHRASE_PROPERTY = "bundle.tls-server-cert-private-key-passphrase";
    /**
     * These names serve both as JSON keys and as the field ids in validation errors, so renaming
     * one changes both the wire format and where errors appear.
     */
    public static final String PRIVATE_KEY = "privateKey";
    private static final String PRIVATE_KEY_PASSPHRASE = "privateKeyPassphrase";
    public static final String CERTIFICATE = "certificate";
    public static final String CERTIFICATE_CHAIN = "certificateChain";

    @JsonProperty(PRIVATE_KEY)
    private String privateKey;

    /**
     * The passphrase is read from the privateKeyPassphrase JSON key and is also tied to the bundle
     * passphrase property through BlockProperty.
     */
    @JsonProperty(PRIVATE_KEY_PASSPHRASE)
    private @BlockProperty(BUNDLE_PRIVATE_KEY_PASSPHRASE_PROPERTY) String passphrase;

    @JsonProperty(CERTIFICATE)
    private String certificate;

    @JsonProperty(CERTIFICATE_CHAIN)
    private String certificateChain;

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getCertificate() {
        return certificate;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public String getCertificateChain() {
        return certificateChain;
    }

    public void setCertificateChain(String certificateChain) {
        this.certificateChain = certificateChain;
    }

    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    @Override
    CertificateInfo doValidate(@NotNull ValidationResult result) {
        // Passes the current field values; the result is null when the key or certificate is
        // empty, because parsing is skipped then.
        return validPrivateKeyAndCertificate(privateKey, passphrase, certificate, certificateChain, result);
    }

    @Override
    public SecureContent createEmptyContent() {
        return new KeyCertContent();
    }

    @Override
    public Collection<ErrorInfo> clearSecureEmptyFieldsErrors(final @NotNull ValidationResult result) {
        // Errors are cleared only when all four fields are empty; for example, a form with just a
        // passphrase keeps its errors.
        if (StringUtils.isEmpty(privateKey) && StringUtils.isEmpty(certificate)
                && StringUtils.isEmpty(certificateChain) && StringUtils.isEmpty(passphrase)) {
            return result.removeErrorForFields(Arrays.asList(PRIVATE_KEY, CERTIFICATE, CERTIFICATE_CHAIN, PRIVATE_KEY_PASSPHRASE));
        }

        // Some input is present, so nothing is removed and an empty set is reported.
        return Collections.emptySet();
    }

    @Override
    public void addCertificateExpiredError(@NotNull X509Certificate certificate, boolean isChain, @NotNull ValidationResult result) {
        // The same check serves the leaf and the chain certificate, so isChain decides which field
        // carries the error.
        String jsonFieldRelatedToError = isChain ? CERTIFICATE_CHAIN : CERTIFICATE;
        // The NotAfter date is formatted with the inherited date format and passed to the error as
        // its only parameter.
        Map<String, String> parameters = Collections.singletonMap("NotAfter",
                getDateFormat().format(certificate.getNotAfter()));
        result.addError(ValidationError.CERTIFICATE_EXPIRED.toErrorInfo(parameters, jsonFieldRelatedToError));
    }

    @Override
    public void addCertificateNotYetValidError(@NotNull X509Certificate certificate, boolean isChain, @NotNull ValidationResult result) {
        String jsonFieldRelatedToError = isChain ? CERTIFICATE_CHAIN : CERTIFICATE;
        Map<String, String> parameters = Collections.singletonMap("NotBefore",
                getDateFormat().format(certificate.getNotBefore()));
        result.addError(ValidationError.CERTIFICATE_NOT_YET_VALID.toErrorInfo(parameters, jsonFieldRelatedToError));
    }

    @Override
    public @NotNull KeyStoreHolder buildKeyStore() {
        // A fresh result is used, so errors from an earlier doValidate call are not reported here.
        ValidationResult result = new ValidationResult();

        if (StringUtils.isEmpty(privateKey)) {
            result.addError(ValidationError.PRIVATE_KEY_IS_NOT_UPLOADED.toErrorInfo(PRIVATE_KEY));
        }

        if (StringUtils.isEmpty(certificate)) {
            result.addError(ValidationError.CERTIFICATE_IS_NOT_UPLOADED.toErrorInfo(CERTIFICATE));
        }

        // Both missing-field errors are collected before throwing, so the user sees them together.
        if (result.hasErrors()) {
            throw new ValidationException(result);
        }

        // Full validation is not repeated here; failures inside the generator surface as
        // KEYSTORE_FAILED_TO_GENERATE instead.
        return buildKeyStore(privateKey, passphrase, certificate, certificateChain);
    }

    @Override
    public void dumpSecureFiles(@NotNull Properties properties, @NotNull WizardBackendConfig wizardBackendConfig) throws IOException {
        // Only null is checked, not emptiness, so empty strings for the key and certificate still
        // reach the write step.
        if (null != privateKey && null != certificate) {
            dumpPrivateKeyAndCert(properties, wizardBackendConfig, privateKey, certificate, certificateChain);
        }
    }

    @Override
    String getFieldAssociatedWithDumpSecureFilesError() {
        // Failures while writing files are reported on the private key field.
        return PRIVATE_KEY;
    }

    private CertificateInfo validPrivateKeyAndCertificate(String privateKey, String privateKeyPassphrase, String certificate,
                                                          String certificateChain, @NotNull ValidationResult result) {
        // Returns before any parsing, and both missing-field errors can be added in the same call.
        if (StringUtils.isEmpty(privateKey) || StringUtils.isEmpty(certificate)) {
            if (StringUtils.isEmpty(privateKey)) {
                result.addError(ValidationError.PRIVATE_KEY_IS_NOT_UPLOADED.toErrorInfo(PRIVATE_KEY));
            }

            if (StringUtils.isEmpty(certificate)) {
                result.addError(ValidationError.CERTIFICATE_IS_NOT_UPLOADED.toErrorInfo(CERTIFICATE));
            }
            return null;
        }

        // The PEM text becomes bytes in the platform default charset.
        byte[] privateBytes = privateKey.getBytes();
        byte[] publicBytes = certificate.getBytes();

        // Key and certificate are parsed independently, so errors for both fields appear in a
        // single pass even when one of them fails.
        PrivateKey privateKeyToValidate = validatePrivateKey(privateBytes, privateKeyPassphrase, result);
        X509Certificate certificateToValidate = validateCertificate(publicBytes, false, result);

        X509Certificate certificateChainToValidate = null;
        // The chain is optional and is parsed only when it is non-empty.
        if (StringUtils.isNotEmpty(certificateChain)) {
            byte[] certificateChainBytes = certificateChain.getBytes();
            certificateChainToValidate = validateCertificate(certificateChainBytes, true, result);
        }

        // The match check needs both parsed objects; the chain may still be null, which skips the
        // chain signature check.
        if (null != certificateToValidate && null != privateKeyToValidate) {
            validateEquivalentKeyAndCertificate(privateKeyToValidate, certificateToValidate, certificateChainToValidate, result);
        }
        // Certificate info is derived from the leaf certificate, not the chain, with any errors
        // reported on the certificate field.
        return getCertificateInfo(certificateToValidate, result, CERTIFICATE);
    }

    private @Nullable PrivateKey validatePrivateKey(@NotNull byte[] privateBytes,
                                                    @Nullable String passphrase,
                                                    @NotNull ValidationResult result) {
        // Stays null on any failure, which tells the caller to skip the key/certificate match
        // check.
        PrivateKey privateKey = null;
        try {
            PemPrivateKeyLoader pemPrivateKeyLoader = new PemPrivateKeyLoader(privateBytes, passphrase);
            privateKey = pemPrivateKeyLoader.load();
            // The loader can return null without throwing, so that case gets its own error without
            // details.
            if (null == privateKey) {
                result.addError(ValidationError.PRIVATE_KEY_INVALID_NO_DETAILS.toErrorInfo(PRIVATE_KEY));
            }
        } catch (PrivateKeyDecryptionException e) {
            // A whitespace-only passphrase counts as missing; for example, "  " flags both the
            // passphrase and the key fields with the same message.
            if (null == passphrase || passphrase.trim().length() == 0) {
                // the private key seems to be encrypted, but no passphrase has been provided.
                // mark both fields with errors
                String errorMessage = "Passphrase for private key is not defined";
                result.addError(ValidationError.PRIVATE_KEY_DECRYPTION_FAILED
                        .toErrorInfo(Collections.singletonMap("message", errorMessage), PRIVATE_KEY_PASSPHRASE));

                result.addError(ValidationError.PRIVATE_KEY_DECRYPTION_FAILED
                        .toErrorInfo(Collections.singletonMap("message", errorMessage), PRIVATE_KEY));
            } else {
                // the private key is encrypted and could not be decrypted with the provided passphrase.
                // mark private key field with an error
                result.addError(ValidationError.PRIVATE_KEY_DECRYPTION_FAILED.toErrorInfo(
                        Collections.singletonMap("message", e.getCause().getMessage()), PRIVATE_KEY));
            }
        } catch (Exception e) {
            // Any other parse failure becomes a generic invalid-key error carrying the exception
            // message.
            result.addError(ValidationError.PRIVATE_KEY_INVALID.toErrorInfo(
                    Collections.singletonMap("message", e.getMessage()), PRIVATE_KEY));
        }
        return privateKey;
    }

    private void validateEquivalentKeyAndCertificate(@NotNull PrivateKey privateKeyToValidate,
                                                     @NotNull X509Certificate certificateToValidate,
                                                     @Nullable X509Certificate certificateChainToValidate,
                                                     @NotNull ValidationResult result) {
        // try to generate the public key from private key and compare with given key from certificate
        PublicKey publicKeyFromCert = certificateToValidate.getPublicKey();

        // Assigned in each supported branch; every failing or unsupported path returns before it
        // is read.
        boolean doesPrivateKeyMatchCert;
        // RSA keys are matched by rebuilding the public key from the modulus and public exponent.
        // Only the CRT form carries the public exponent, so other RSA private key classes fall
        // through to the unsupported branch.
        if (privateKeyToValidate instanceof RSAPrivateCrtKey) {
            try {
                RSAPrivateCrtKey privateKey = (RSAPrivateCrtKey) privateKeyToValidate;
                RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(privateKey.getModulus(), privateKey.getPublicExponent());
                KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                PublicKey publicKeyDerivedFromPrivateKey = keyFactory.generatePublic(publicKeySpec);
                // Compares the certificate's key with the rebuilt key using the key objects'
                // equals.
                doesPrivateKeyMatchCert = publicKeyFromCert.equals(publicKeyDerivedFromPrivateKey);
            } catch (Exception e) {
                result.addError(ValidationError.CANNOT_GENERATE_PUBLIC_KEY_FROM_PRIVATE_KEY
                        .toErrorInfo(Collections.singletonMap("message", e.getMessage()), PRIVATE_KEY));
                return;
            }
        } else if (privateKeyToValidate instanceof DSAPrivateKey) {
            // DSA keys are compared only by their domain parameters p, q and g, and only when the
            // certificate also holds a DSA key.
            DSAPrivateKey privateKey = (DSAPrivateKey) privateKeyToValidate;
            doesPrivateKeyMatchCert = publicKeyFromCert instanceof DSAPublicKey && areDsaParamsEqual(((DSAPublicKey) publicKeyFromCert).getParams(), privateKey.getParams());
        } else if (privateKeyToValidate instanceof ECPrivateKey) {
            // EC match requires the same curve parameters and a signature made with the private key
            // that verifies with the certificate key.
            ECPrivateKey privateKey = (ECPrivateKey) privateKeyToValidate;
            try {
                // Short-circuit order matters: the signature test runs only when the certificate
                // key is EC and both keys use the same curve parameters.
                doesPrivateKeyMatchCert = publicKeyFromCert instanceof ECPublicKey && areEcParamsEqual(((ECPublicKey) publicKeyFromCert).getParams(), privateKey.getParams())
                        && doesEcSignatureVerify(privateKey, publicKeyFromCert);
            } catch (Exception e) {
                result.addError(ValidationError.CANNOT_GENERATE_PUBLIC_KEY_FROM_PRIVATE_KEY
                        .toErrorInfo(Collections.singletonMap("message", e.getMessage()), PRIVATE_KEY));
                return;
            }
        } else {
            // Any other key class is reported with its class name, and neither the match check nor
            // the chain check runs.
            result.addError(ValidationError.UNSUPPORTED_PRIVATE_KEY_TYPE
                    .toErrorInfo(Collections.singletonMap("type", "Unsupported private key type: " + privateKeyToValidate.getClass().getName()), PRIVATE_KEY));
            return;

        }

        // A mismatch is flagged on both the key and the certificate fields.
        if (!doesPrivateKeyMatchCert) {
            result.addError(ValidationError.PRIVATE_KEY_AND_CERTIFICATE_SHOULD_MATCH.toErrorInfo(PRIVATE_KEY));
            result.addError(ValidationError.PRIVATE_KEY_AND_CERTIFICATE_SHOULD_MATCH.toErrorInfo(CERTIFICATE));
        }

        // Reached only for supported key types, even when the key did not match. The leaf
        // certificate's signature is verified with the chain certificate's public key, and any
        // exception flags both fields.
        if (null != certificateChainToValidate) {
            try {
                certificateToValidate.verify(certificateChainToValidate.getPublicKey());
            } catch (Exception e) {
                result.addError(ValidationError.CERTIFICATE_AND_CERTIFICATE_CHAIN_SHOULD_MATCH.toErrorInfo(CERTIFICATE));
                result.addError(ValidationError.CERTIFICATE_AND_CERTIFICATE_CHAIN_SHOULD_MATCH.toErrorInfo(CERTIFICATE_CHAIN));
            }
        }
    }

    @Override
    @Nullable
    public X509Certificate getParsedCertificate() throws CertificateException, IOException {
        // Returns null when no certificate is set; otherwise the stored PEM text is parsed again
        // on each call.
        return certificate != null ? getParsedCertificate(certificate.getBytes()) : null;
    }

    private @NotNull X509Certificate getParsedCertificate(@NotNull byte[] certificateBytes) throws CertificateException, IOException {
        // Creates a new X.509 factory per call, and the stream is closed after one certificate is
        // read.
        CertificateFactory fact = CertificateFactory.getInstance("X.509");

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(certificateBytes)) {
            return (X509Certificate) fact.generateCertificate(inputStream);
        }
    }

    private boolean areDsaParamsEqual(@NotNull DSAParams one, @NotNull DSAParams another) {
        // Objects.equals lets null components compare as equal instead of throwing.
        return Objects.equals(one.getP(), another.getP()) && Objects.equals(one.getQ(), another.getQ()) && Objects.equals(one.getG(), another.getG());
    }




    private boolean areEcParamsEqual(@NotNull ECParameterSpec one, @NotNull ECParameterSpec another) {
        // Two EC parameter sets match only when cofactor, curve, generator and order are all
        // equal; the int cofactor is boxed for the comparison.
        return Objects.equals(one.getCofactor(), another.getCofactor()) && Objects.equals(one.getCurve(), another.getCurve())
                && Objects.equals(one.getGenerator(), another.getGenerator()) && Objects.equals(one.getOrder(), another.getOrder());
    }

    private boolean doesEcSignatureVerify(@NotNull PrivateKey privateKey, @NotNull PublicKey publicKey) throws GeneralSecurityException {
        // A fixed message is signed with the private key and checked with the certificate key, so
        // the result is true only when the two keys form a pair.
        byte[] data = "key pair check".getBytes();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(privateKey);
        signer.update(data);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(data);
        return verifier.verify(signature);
    }

    private @NotNull KeyStoreHolder buildKeyStore(@NotNull String privateKey, @Nullable String privateKeyPassphrase,
                                                  @NotNull String certificate, @Nullable String certificateChain) {
        // The in-memory keystore uses fixed values, and the same password later serves as both the
        // store and key password in KeyStoreInfo.
        final String PASSWORD = "password";
        final String ALIAS = "alias";
        KeyStore keyStore;

        try {
            // The path name states that it does not exist; an empty or null chain is passed to the
            // generator as null.
            keyStore = KeyStoreGenerator.generate(Paths.get("notExistingPathForValidationEndpointCase"),
                    PASSWORD,
                    ALIAS,
                    privateKey.getBytes(),
                    privateKeyPassphrase,
                    certificate.getBytes(),
                    certificateChain == null || certificateChain.length() == 0 ? null : certificateChain.getBytes());
        } catch (KeyStoreGenerationException e) {
            // The exception is logged only at debug level, and its message is sent back in the
            // error.
            LOG.debug("Keystore generation error", e);

            // the error is reported on the private key field
            ValidationResult result = new ValidationResult();
            result.addError(ValidationError.KEYSTORE_FAILED_TO_GENERATE
                    .toErrorInfo(Collections.singletonMap("message", e.getMessage()), PRIVATE_KEY));
            throw new ValidationException(result);
        }

        // PASSWORD appears twice in KeyStoreInfo, around ALIAS, matching the values given to the
        // generator.
        return new KeyStoreHolder(keyStore, new KeyStoreContent.KeyStoreInfo(PASSWORD, ALIAS, PASSWORD));
    }



    private void dumpPrivateKeyAndCert(@NotNull Properties properties, @NotNull WizardBackendConfig wizardBackendConfig,
                                       @NotNull String privateKey, @NotNull String certificate, @Nullable String certificateChain) throws IOException {
        // All three upload paths are resolved under the configuration directory from the wizard
        // config.
        Path filePrivateKey = BundleEnvironment.getUploadPrivateKeyPath(wizardBackendConfig.getConfDir());
        Path fileCertificate = BundleEnvironment.getUploadCertificatePath(wizardBackendConfig.getConfDir());
        Path fileCertificateChain = BundleEnvironment.getUploadCertificateChainPath(wizardBackendConfig.getConfDir());

        // The directory holding the private key file is emptied first, so files in it from an
        // earlier upload are removed before the new ones are written.
        Path privateKeyAndCertDir = filePrivateKey.getParent();
        if (Files.isDirectory(privateKeyAndCertDir) && Files.exists(privateKeyAndCertDir)) {
            FileUtils.cleanDirectory(privateKeyAndCertDir.toFile());
        }
        // Created when missing, including parent directories, so the writes below have a target.
        if (!Files.exists(privateKeyAndCertDir)) {
            Files.createDirectories(privateKeyAndCertDir);
        }

        Files.write(filePrivateKey, privateKey.getBytes());
        // Each written file's path is recorded in the properties under the matching bundle
        // property name.
        properties.setProperty(BundleProperty.TLS_SERVER_CERT_PRIVATE_KEY_FILE.getPrefixedName(), filePrivateKey.toString());

        Files.write(fileCertificate, certificate.getBytes());
        properties.setProperty(BundleProperty.TLS_SERVER_CERT_FILE.getPrefixedName(), fileCertificate.toString());

        // The chain file and its property are written only when a chain was supplied.
        if (StringUtils.isNotEmpty(certificateChain)) {
            Files.write(fileCertificateChain, certificateChain.getBytes());
            properties.setProperty(BundleProperty.TLS_SERVER_CERT_CHAIN_FILE.getPrefixedName(), fileCertificateChain.toString());
        }

        // The whole directory of a previously uploaded keystore is deleted, so an uploaded key and
        // certificate replace it.
        Path oldKeyStoreFile = BundleEnvironment.getUploadKeyStorePath(wizardBackendConfig.getConfDir());
        Path oldKeyStoreDir = oldKeyStoreFile.getParent();
        if (Files.isDirectory(oldKeyStoreDir) && Files.exists(oldKeyStoreDir)) {
            FileUtils.deleteDirectory(oldKeyStoreDir.toFile());
        }
    }

    private @Nullable X509Certificate validateCertificate(@NotNull byte[] certificateBytes,
                                                          boolean isChain,
                                                          @NotNull ValidationResult result) {
        X509Certificate certificate;
        try {
            // generateCertificate reads a single certificate from the stream, so only the first
            // certificate in the PEM text is used.
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(certificateBytes)) {
                CertificateFactory fact = CertificateFactory.getInstance("X.509");
                certificate = (X509Certificate) fact.generateCertificate(inputStream);
            }
        } catch (CertificateException | IOException e) {
            addCertificateInvalidError(isChain, result, e);
            return null;
        }

        // Further checks on the parsed certificate are delegated to the overload that takes the
        // certificate object.
        validateCertificate(certificate, isChain, result);
        return certificate;
    }

    private void addCertificateInvalidError(boolean isChain, @NotNull ValidationResult result, Exception e) {
        // The leaf and the chain get different error codes as well as different fields.
        if (!isChain) {
            result.addError(ValidationError.CERTIFICATE_INVALID
                    .toErrorInfo(Collections.singletonMap("message", e.getMessage()), CERTIFICATE));
        } else {
            result.addError(ValidationError.CERTIFICATE_CHAIN_INVALID
                    .toErrorInfo(Collections.singletonMap("message", e.getMessage()), CERTIFICATE_CHAIN));
        }
    }
}
