/*
 * Base for secure material, either a keystore or a private key with certificate; the
 * secureContentType property selects the subclass on deserialisation. Subclasses parse and check
 * their certificate in doValidate. validate stores the returned CertificateInfo, which is the
 * value serialised as certificateInfo and reflects the last validation. Shared helpers check a
 * certificate's validity period and wrap certificate details, reporting problems through the
 * subclass's error hooks and the given ValidationResult. dump writes the common properties, then
 * has the subclass write its secure files, turning an I/O failure into a ValidationException.
 */
package com.jetbrains.installer.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.jetbrains.bundle.hub_client.util.validation.CertificateInfo;
import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationException;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.blocks.AbstractDumpableBlock;
import com.jetbrains.installer.model.blocks.DumpContext;
import com.jetbrains.installer.validation.ValidationError;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unknown incoming properties are ignored, and getters are serialised only when annotated, as
 * getCertificateInfo is.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "secureContentType")
@JsonSubTypes({
    @JsonSubTypes.Type(value = KeyStoreContent.class, name = "keystore"),
    @JsonSubTypes.Type(value = KeyCertContent.class, name = "privateKeyAndCert")
})
public abstract class SecureContent extends AbstractDumpableBlock {

  private static final String CERTIFICATE_INFO = "certificateInfo";

  // Named after the runtime subclass, so log lines show the concrete content type.
  protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

  private CertificateInfo certificateInfo;

  @JsonProperty(CERTIFICATE_INFO)
  public CertificateInfo getCertificateInfo() {
    return certificateInfo;
  }

  // Marked ignored so Jackson never binds a client value here; certificateInfo changes only
  // through validate.
  @JsonIgnore
  public void setCertificateInfo(CertificateInfo certificateInfo) {
    throw new UnsupportedOperationException("certificateInfo is a read only field set during validation. " +
        "Value received from frontend should never be deserialized since nested field certificateInfo->base64Der might be not parsable");
  }

  // Stores whatever doValidate returns, including null, replacing any earlier value; problems are
  // recorded in result.
  public CertificateInfo validate(@NotNull ValidationResult result) {
    certificateInfo = doValidate(result);
    return certificateInfo;
  }

  abstract CertificateInfo doValidate(@NotNull ValidationResult result);

  public abstract SecureContent createEmptyContent();

  public abstract Collection<ErrorInfo> clearSecureEmptyFieldsErrors(@NotNull ValidationResult result);

  public abstract void addCertificateExpiredError(@NotNull X509Certificate certificate, boolean isChain,
                                                  @NotNull ValidationResult result);

  public abstract void addCertificateNotYetValidError(@NotNull X509Certificate certificate, boolean isChain,
                                                      @NotNull ValidationResult result);

  // Checks the validity period against the current time. An expired or not yet valid certificate
  // goes to the matching hook, with isChain passed through unchanged, and a valid one adds
  // nothing.
  void validateCertificate(@NotNull X509Certificate cert, boolean isChain, @NotNull ValidationResult result) {
    try {
      cert.checkValidity();
    }
    catch (CertificateExpiredException e) {
      addCertificateExpiredError(cert, isChain, result);
    }
    catch (CertificateNotYetValidException e) {
      addCertificateNotYetValidError(cert, isChain, result);
    }
  }

  @NotNull
  public abstract KeyStoreHolder buildKeyStore()
      throws CertificateException, IOException, KeyStoreException, NoSuchAlgorithmException;

  abstract void dumpSecureFiles(@NotNull Properties props, @NotNull WizardBackendConfig wizardBackendConfig) throws IOException;

  abstract String getFieldAssociatedWithDumpSecureFilesError();

  // Common properties go into props before the secure files are written. Only IOException is
  // converted; the error carries its message under "message" and is attached to the field the
  // subclass names.
  @Override
  public void dump(@NotNull Properties props, @NotNull DumpContext dumpContext) {
    super.dump(props, dumpContext);

    try {
      dumpSecureFiles(props, dumpContext.getWizardBackendConfig());
    }
    catch (IOException e) {
      ValidationResult validationResult = new ValidationResult();
      validationResult.addError(ValidationError.SECURE_FILES_DUMP_PROCESSING_ERROR.toErrorInfo(
          Collections.singletonMap("message", e.getMessage()),
          getFieldAssociatedWithDumpSecureFilesError()));
      throw new ValidationException(validationResult);
    }
  }

  // Returns null both for a null certificate, with no error, and for one whose encoding or
  // algorithm fails, with a CERTIFICATE_INVALID error on jsonPropertyName; result tells the two
  // apart.
  @Nullable
  CertificateInfo getCertificateInfo(@Nullable X509Certificate certificateToValidate, @NotNull ValidationResult result,
                                     @NotNull String jsonPropertyName) {
    try {
      return certificateToValidate != null ? new CertificateInfo(certificateToValidate) : null;
    }
    catch (CertificateEncodingException | NoSuchAlgorithmException e) {
      result.addError(ValidationError.CERTIFICATE_INVALID.toErrorInfo(
          Collections.singletonMap("message", e.getMessage()), jsonPropertyName));
      return null;
    }
  }

  // A new instance per call because SimpleDateFormat is not thread-safe. The pattern gives day,
  // short month name, four-digit year, 24-hour time and zone.
  SimpleDateFormat getDateFormat() {
    return new SimpleDateFormat("d MMM yyyy HH:mm z");
  }

  public abstract X509Certificate getParsedCertificate() throws CertificateException, IOException;

}
