/*
 * Stores what was extracted from the old installation behind the read-only
 * UpgradeSettingsContextProvider view. That covers its properties, product version, keystore path
 * and password, secure content with its validation result, the external hub and restore flags, and
 * a map from hub service ids to secrets. The setters exist only on this class, so code that holds
 * just the interface can read the state but not change it.
 */
package com.jetbrains.installer.model.blocks;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.SecureContent;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class UpgradeSettingsContext extends AbstractDumpableBlock implements UpgradeSettingsContextProvider  {
  private static final String UPGRADE_OLD_PRODUCT_VERSION_PROPERTY = "upgrade.previously-started-product-version";

  /**
   * The only field in this class marked as a block property, under the
   * previously-started-product-version key.
   */
  @BlockProperty(UPGRADE_OLD_PRODUCT_VERSION_PROPERTY)
  private String oldProductVersion;

  /**
   * Starts as an empty Properties rather than null, so UpgradeSettings.dump has something to copy
   * even when nothing was extracted. The setter's parameter is marked not-null to keep it that
   * way.
   */
  @NotNull private Properties extractedProperties = new Properties();

  private boolean isExternalHubUsed;

  private Path keystorePath;
  private String keystorePassword;

  private SecureContent extractedSecureContent;

  private ValidationResult extractedServerCertificateValidationResult;

  private boolean isRestore;
  /**
   * Stays null until setHubServiceIdsWithSecrets is called.
   */
  private Map<String, String> hubServiceIdsWithSecrets;

  public void setExtractedProperties(@NotNull Properties extractedProperties) {
    this.extractedProperties = extractedProperties;
  }


  @Override
  public @NotNull Properties getExtractedProperties() {
    return extractedProperties;
  }


  @Override
  public String getOldProductVersion() {
    return oldProductVersion;
  }

  public void setOldProductVersion(String oldProductVersion) {
    this.oldProductVersion = oldProductVersion;
  }

  @Override
  public Path getKeystorePath() {
    return keystorePath;
  }

  public void setKeystorePath(Path keystorePath) {
    this.keystorePath = keystorePath;
  }

  @Override
  public String getKeystorePassword() {
    return keystorePassword;
  }

  public void setKeystorePassword(String keystorePassword) {
    this.keystorePassword = keystorePassword;
  }

  @Override
  public boolean isExternalHubUsed() {
    return isExternalHubUsed;
  }

  public void setExternalHubUsed(boolean externalHubUsed) {
    isExternalHubUsed = externalHubUsed;
  }

  @Override
  public boolean getIsRestore() {
    return isRestore;
  }

  public void setIsRestore(boolean isRestore) {
    this.isRestore = isRestore;
  }

  @Override
  public Map<String, String> getHubServiceIdsWithSecrets() {
    return hubServiceIdsWithSecrets;
  }

  public void setHubServiceIdsWithSecrets(Map<String, String> hubServiceIdsWithSecrets) {
    this.hubServiceIdsWithSecrets = hubServiceIdsWithSecrets;
  }

  @Override
  public SecureContent getExtractedSecureContent() {
    return extractedSecureContent;
  }

  @Override
  public ValidationResult getExtractedSecureContentValidationResult() {
    return extractedServerCertificateValidationResult;
  }

  /**
   * The only setter for either field, so the content and its validation result are always replaced
   * together and describe the same extraction. UpgradeSettings exposes them as oldCertInfo and
   * oldCertErrors.
   */
  public void setExtractedSecureContent(
      @NotNull SecureContent secureContent,
      @NotNull ValidationResult validationResult) {
    this.extractedSecureContent = secureContent;
    this.extractedServerCertificateValidationResult = validationResult;
  }
}
