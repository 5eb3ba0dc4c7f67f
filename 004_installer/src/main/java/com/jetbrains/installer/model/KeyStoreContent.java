/*
 * Holds a TLS server keystore that was uploaded as Base64 text, together with its store password,
 * key alias and alias password, and checks it through the SecureContent validation hooks.
 * Validation decodes and loads the store, finds the certificate for the alias (falling back to
 * alias "1" when none is given), checks its dates and then tries to read the private key. Each
 * problem is recorded in the ValidationResult against a JSON field name. buildKeyStore reloads the
 * store, keeps only the chosen alias and wraps it in a KeyStoreHolder, while dumpSecureFiles
 * writes the decoded bytes under the configuration directory and records that path.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.hub_client.util.validation.CertificateInfo;
import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.blocks.BlockProperty;
import com.jetbrains.service.util.BundleProperty;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.util.encoders.Base64;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.jetbrains.installer.validation.ValidationError.*;

public class KeyStoreContent extends SecureContent {

  private static final String BUNDLE_SECURE_KEYSTORE_ALIAS_PROPERTY = "bundle.tls-server-cert-keystore-key-alias";
  private static final String BUNDLE_SECURE_ALIAS_PASSWORD_PROPERTY = "bundle.tls-server-cert-keystore-key-password";
  private static final String BUNDLE_SECURE_KEYSTORE_PASSWORD_PROPERTY = "bundle.tls-server-cert-keystore-password";

  /**
   * Errors about the file itself, including certificate date errors, are attached to this field
   * name rather than to keyStoreFile.
   */
  public static final String KEYSTORE_FILE_NAME = "keyStoreFileName";

  /**
   * The JSON names below also serve as the field keys that validation errors are attached to and
   * that clearSecureErrors removes.
   */
  private static final String KEYSTORE_FILE = "keyStoreFile";
  private static final String SECURE_KEYSTORE_PASSWORD_PROPERTY = "secureKeyStorePassword";
  private static final String SECURE_KEYSTORE_ALIAS_PROPERTY = "secureKeyStoreAlias";
  private static final String SECURE_ALIAS_PASSWORD_PROPERTY = "aliasPassword";

  /**
   * The whole keystore as Base64 text; loadKeyStore and dumpSecureFiles decode it.
   */
  @JsonProperty(KEYSTORE_FILE)
  private String keyStoreFile; //in base64
  @JsonProperty(KEYSTORE_FILE_NAME)
  private String keyStoreFileName;

  @BlockProperty(BUNDLE_SECURE_KEYSTORE_PASSWORD_PROPERTY)
  @JsonProperty(SECURE_KEYSTORE_PASSWORD_PROPERTY)
  private String secureKeystorePassword;

  @BlockProperty(BUNDLE_SECURE_KEYSTORE_ALIAS_PROPERTY)
  @JsonProperty(SECURE_KEYSTORE_ALIAS_PROPERTY)
  private String secureKeyStoreAlias;

  @BlockProperty(BUNDLE_SECURE_ALIAS_PASSWORD_PROPERTY)
  @JsonProperty(SECURE_ALIAS_PASSWORD_PROPERTY)
  private String aliasPassword;

  public KeyStoreContent() {
  }

  public KeyStoreContent(String keyStoreFile, String keyStoreFileName, String secureKeystorePassword,
                         String secureKeyStoreAlias, String aliasPassword) {
    this.keyStoreFile = keyStoreFile;
    this.keyStoreFileName = keyStoreFileName;
    this.secureKeystorePassword = secureKeystorePassword;
    this.secureKeyStoreAlias = secureKeyStoreAlias;
    this.aliasPassword = aliasPassword;
  }

  public String getKeyStoreFile() {
    return keyStoreFile;
  }

  public void setKeyStoreFile(String keyStoreFile) {
    this.keyStoreFile = keyStoreFile;
  }

  public String getKeyStoreFileName() {
    return keyStoreFileName;
  }

  public void setKeyStoreFileName(String keyStoreFileName) {
    this.keyStoreFileName = keyStoreFileName;
  }

  public String getSecureKeystorePassword() {
    return secureKeystorePassword;
  }

  public void setSecureKeystorePassword(String secureKeystorePassword) {
    this.secureKeystorePassword = secureKeystorePassword;
  }

  public String getSecureKeyStoreAlias() {
    return secureKeyStoreAlias;
  }

  public void setSecureKeyStoreAlias(String secureKeyStoreAlias) {
    this.secureKeyStoreAlias = secureKeyStoreAlias;
  }

  public String getAliasPassword() {
    return aliasPassword;
  }

  public void setAliasPassword(String aliasPassword) {
    this.aliasPassword = aliasPassword;
  }

  @Override
  CertificateInfo doValidate(@NotNull ValidationResult result) {
    return validateKeyStore(result);
  }

  @Override
  public SecureContent createEmptyContent() {
    return new KeyStoreContent();
  }

  /**
   * Drops every error recorded against any of the five keystore fields and returns the dropped
   * errors.
   */
  private Collection<ErrorInfo> clearSecureErrors(@NotNull final ValidationResult result) {
    return result.removeErrorForFields(Arrays.asList(KEYSTORE_FILE,
      KEYSTORE_FILE_NAME, SECURE_KEYSTORE_PASSWORD_PROPERTY, SECURE_KEYSTORE_ALIAS_PROPERTY, SECURE_ALIAS_PASSWORD_PROPERTY));
  }

  @Override
  public Collection<ErrorInfo> clearSecureEmptyFieldsErrors(@NotNull final ValidationResult result) {
    // Errors are cleared only when all five fields are empty, meaning nothing was entered; a
    // single filled field keeps every error, and an empty set is returned.
    if (StringUtils.isEmpty(keyStoreFile) &&
      StringUtils.isEmpty(keyStoreFileName) &&
      StringUtils.isEmpty(secureKeystorePassword) &&
      StringUtils.isEmpty(secureKeyStoreAlias) &&
      StringUtils.isEmpty(aliasPassword)) {

      return clearSecureErrors(result);
    }
    return Collections.emptySet();
  }

  @Override
  public void addCertificateExpiredError(@NotNull X509Certificate certificate, boolean isChain, @NotNull ValidationResult result) {
    // The expiry date goes into the NotAfter parameter using the inherited date format; isChain
    // does not change the message here.
    result.addError(CERTIFICATE_IN_KEYSTORE_EXPIRED.toErrorInfo(
      Collections.singletonMap("NotAfter", getDateFormat().format(certificate.getNotAfter())),
      KEYSTORE_FILE_NAME
    ));
  }

  @Override
  public void addCertificateNotYetValidError(@NotNull X509Certificate certificate, boolean isChain, @NotNull ValidationResult result) {
    result.addError(CERTIFICATE_IN_KEYSTORE_NOT_YET_VALID.toErrorInfo(
      Collections.singletonMap("NotBefore", getDateFormat().format(certificate.getNotBefore())),
      KEYSTORE_FILE_NAME
    ));
  }

  /**
   * Checks only that the fields are present: a missing file returns null at once, and an empty
   * alias adds an error; null passwords become empty strings, so KeyStoreInfo never holds null.
   */
  @Nullable
  private KeyStoreInfo resolveKeyStoreInfo(@NotNull ValidationResult result) {
    if (StringUtils.isEmpty(keyStoreFile)) {
      result.addError(KEYSTORE_FILE_IS_NOT_UPLOADED.toErrorInfo(KEYSTORE_FILE_NAME));
      return null;
    }
    if (StringUtils.isEmpty(secureKeyStoreAlias)) {
      result.addError(PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo(SECURE_KEYSTORE_ALIAS_PROPERTY));
    }

    // Any error already in result, not only one added just above, also makes this return null.
    if (result.hasErrors()) return null;

    return new KeyStoreInfo(
        secureKeystorePassword != null ? secureKeystorePassword : "",
        secureKeyStoreAlias,
        aliasPassword != null ? aliasPassword : "");
  }

  /**
   * Runs the checks in order (file present, store loads, certificate found, dates, private key
   * readable) and stops with null at the first stage that fails; later stages depend on the
   * objects the earlier ones produce.
   */
  private CertificateInfo validateKeyStore(@NotNull ValidationResult result) {
    // A null file and an empty string are told apart: the first is reported as not uploaded, the
    // second as empty.
    if (keyStoreFile == null) {
      result.addError(KEYSTORE_FILE_IS_NOT_UPLOADED.toErrorInfo(KEYSTORE_FILE_NAME));
      return null;
    }
    if (StringUtils.isEmpty(keyStoreFile)) {
      result.addError(KEYSTORE_FILE_IS_EMPTY.toErrorInfo(KEYSTORE_FILE_NAME));
      return null;
    }

    String keyStorePassword = secureKeystorePassword != null ? secureKeystorePassword : "";
    final KeyStore keyStore = loadKeyStore(keyStoreFile, keyStorePassword, result);
    // Receiving null without any recorded error would break loadKeyStore's contract, so that case
    // is thrown as IllegalStateException instead of being reported.
    if (keyStore == null) {
      if (!result.hasErrors()) {
        throw new IllegalStateException("Keystore silently failed to load");
      }
      return null;
    }
    // If load fails after getInstance, loadKeyStore returns a non-null but unloaded store with an
    // error recorded, so errors are checked again here.
    if (result.hasErrors()) return null;

    // When the alias is empty, loadCertificate may set secureKeyStoreAlias to "1", and getKey
    // below then uses that value.
    X509Certificate certificate = loadCertificate(secureKeyStoreAlias, keyStore, result);
    if (result.hasErrors()) return null;

    // A null certificate without an error means the named alias is absent, or the alias is empty
    // and there is no entry "1".
    if (certificate == null) {
      if (StringUtils.isEmpty(secureKeyStoreAlias)) {
        result.addError(PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo(SECURE_KEYSTORE_ALIAS_PROPERTY));
      } else {
        result.addError(NO_EXIST_ALIAS.toErrorInfo(SECURE_KEYSTORE_ALIAS_PROPERTY));
      }
      return null;
    }

    // Date errors are added to result but do not stop the private-key check below.
    validateCertificate(certificate, false, result);

    try {
      Key key;
      // With no alias password, the store password is tried first and then the empty password; for
      // a store and key that both use "p", the first getKey call succeeds.
      if (StringUtils.isEmpty(aliasPassword)) { //guessing: try keyStore password or the password which doesn't exist
        try {
          key = keyStore.getKey(secureKeyStoreAlias, keyStorePassword.toCharArray());
        } catch (Exception e) {
          key = keyStore.getKey(secureKeyStoreAlias, "".toCharArray());
        }
      } else {
        key = keyStore.getKey(secureKeyStoreAlias, aliasPassword.toCharArray());
      }
      // KeyStore.getKey returns null when the alias names no key entry, for example a
      // certificate-only entry.
      if (key == null) {
        result.addError(ALIAS_DOES_NOT_IDENTIFY_ANY_PRIVATE_KEY.toErrorInfo(SECURE_KEYSTORE_ALIAS_PROPERTY));
      }
    } catch (Exception e) {
      result.addError(WRONG_ALIAS_PASSWORD.toErrorInfo(SECURE_ALIAS_PASSWORD_PROPERTY));
    }

    // Certificate info is still returned after date or key errors, so callers must check result as
    // well.
    return getCertificateInfo(certificate, result, KEYSTORE_FILE_NAME);
  }

  @Override
  @NotNull
  public KeyStoreHolder buildKeyStore() throws KeyStoreException {
    final ValidationResult result = new ValidationResult();
    final KeyStoreHolder keystoreHolder = resolveKeyStore(result);
    // remove all other aliases

    final Enumeration<String> aliases = Collections.enumeration(Collections.list(keystoreHolder.getKeyStore().aliases()));
    // The aliases are copied before any entry is deleted, so deletion does not disturb the
    // enumeration.
    while (aliases.hasMoreElements()) {
      final String alias = aliases.nextElement();
      if (!alias.equalsIgnoreCase(keystoreHolder.getKeyAlias())) {
        // delete this entry.
        keystoreHolder.getKeyStore().deleteEntry(alias);
      }
    }

    return keystoreHolder;
  }

  @NotNull
  private KeyStoreHolder resolveKeyStore(@NotNull ValidationResult result) {
    final KeyStoreInfo keyStoreInfo = resolveKeyStoreInfo(result);
    if (keyStoreInfo == null) {
      if (!result.hasErrors()) {
        throw new IllegalStateException("Keystore info silently failed to resolve");
      }
      throw new ValidationException(result);
    }

    final KeyStore keyStore = loadKeyStore(keyStoreFile, keyStoreInfo.getPassword(), result);
    if (keyStore == null || result.hasErrors()) {
      if (!result.hasErrors()) {
        throw new IllegalStateException("Keystore silently failed to load");
      }
      throw new ValidationException(result);
    }

    return new KeyStoreHolder(keyStore, keyStoreInfo);
  }

  /**
   * A null store yields null with no error. The cast means a non-X.509 certificate throws
   * ClassCastException, which is caught and reported as an invalid file.
   */
  private X509Certificate loadCertificate(@Nullable String alias, @Nullable KeyStore keyStore,
                                                 @NotNull ValidationResult result) {
    if (keyStore == null) return null;
    try {
      X509Certificate certificate;
      if (!StringUtils.isEmpty(alias)) {
        certificate = (X509Certificate) keyStore.getCertificate(alias);
      } else {
        certificate = (X509Certificate) keyStore.getCertificate("1"); // fall back to the default alias "1"
        if (certificate != null) {
          // Storing the fallback alias changes this object's state, so later key lookups and
          // serialisation use "1".
          setSecureKeyStoreAlias("1");
        }
      }
      return certificate;
    }catch (Exception e) {
      result.addError(KEYSTORE_FILE_INVALID.toErrorInfo(Collections.singletonMap("message", e.getMessage()), KEYSTORE_FILE_NAME));
      return null;
    }
  }

  /**
   * Returns null when Base64 decoding or KeyStore.getInstance throws, and a non-null but unloaded
   * store when load throws; an error is recorded in both cases. The store type is the JVM default.
   */
  private static KeyStore loadKeyStore(@NotNull String keyStoreAsString,
                                       @Nullable String keyStorePassword, @NotNull ValidationResult result) {
    if (keyStorePassword == null) {
      keyStorePassword = "";
    }
    KeyStore keyStore = null;
    try (final InputStream is = new ByteArrayInputStream(Base64.decode(keyStoreAsString))) {
      keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      keyStore.load(is, keyStorePassword.toCharArray());
    } catch (Exception e) {
      ErrorInfo errorInfo;
      // A load failure whose cause is UnrecoverableKeyException is reported against the password
      // field; any other failure is reported against the file, carrying the exception message.
      if (e.getCause() instanceof UnrecoverableKeyException) {
        errorInfo = KEYSTORE_PASSWORD_INVALID.toErrorInfo(SECURE_KEYSTORE_PASSWORD_PROPERTY);
      } else {
        errorInfo = KEYSTORE_FILE_INVALID.toErrorInfo(Collections.singletonMap("message", e.getMessage()), KEYSTORE_FILE_NAME);
      }
      result.addError(errorInfo);
    }
    return keyStore;
  }

  @Override
  public void dumpSecureFiles(@NotNull Properties properties, @NotNull WizardBackendConfig wizardBackendConfig) throws IOException {
    if (keyStoreFile != null) {
      final byte[] keystoreBytes = Base64.decode(keyStoreFile);
      final Path fileKeystore = BundleEnvironment.getUploadKeyStorePath(wizardBackendConfig.getConfDir());

      Path keystoreDir = fileKeystore.getParent();

      // Cleaning first leaves the new keystore as the only file in that directory.
      if (Files.isDirectory(keystoreDir) && Files.exists(keystoreDir)) {
        FileUtils.cleanDirectory(keystoreDir.toFile());
      }
      if (!Files.exists(keystoreDir)) {
        Files.createDirectories(keystoreDir);
      }
      Files.write(fileKeystore, keystoreBytes);

      properties.setProperty(BundleProperty.TLS_SERVER_CERT_KEYSTORE_FILE.getPrefixedName(), fileKeystore.toString());

      final Path oldPrivateKeyFile = BundleEnvironment.getUploadPrivateKeyPath(wizardBackendConfig.getConfDir());
      final Path oldPrivateKeyDir = oldPrivateKeyFile.getParent();
      if (Files.isDirectory(oldPrivateKeyDir) && Files.exists(oldPrivateKeyDir)) {
        FileUtils.deleteDirectory(oldPrivateKeyDir.toFile());
      }
    }
  }

  @Override
  String getFieldAssociatedWithDumpSecureFilesError() {
    return KEYSTORE_FILE_NAME;
  }

  /**
   * Returns null without errors when there is no file, or when the alias is empty and entry "1" is
   * absent. A null password is loaded as empty, and an exception is thrown only when no
   * certificate was found and errors were recorded.
   */
  @Nullable
  @Override
  public X509Certificate getParsedCertificate() {
    if (StringUtils.isEmpty(keyStoreFile)) return null;

    ValidationResult result = new ValidationResult();
    final KeyStore keyStore = loadKeyStore(keyStoreFile, secureKeystorePassword, result);
    final X509Certificate certificate = loadCertificate(secureKeyStoreAlias, keyStore, result);
    if (certificate == null && result.hasErrors()) {
      throw new ValidationException(result);
    }
    return certificate;
  }

  /**
   * Immutable, non-null settings that resolveKeyStoreInfo builds after replacing null passwords
   * with empty strings.
   */
  static class KeyStoreInfo {
    @NotNull
    private final String password;
    @NotNull
    private final String alias;
    @NotNull
    private final String aliasPassword;

    KeyStoreInfo(@NotNull String password, @NotNull String alias, @NotNull String aliasPassword) {
      this.password = password;
      this.alias = alias;
      this.aliasPassword = aliasPassword;
    }

    @NotNull
    String getPassword() {
      return password;
    }

    @NotNull
    String getAlias() {
      return alias;
    }

    @NotNull
    String getAliasPassword() {
      return aliasPassword;
    }
  }
}
