/*
 * Declares the read-only view of extracted old-installation data that UpgradeSettings reads for
 * its derived JSON fields and for dump. Because it extends DumpableBlock, an implementation is
 * also dumped by UpgradeSettings.dump after the settings themselves.
 */
package com.jetbrains.installer.model.blocks;

import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.SecureContent;

import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public interface UpgradeSettingsContextProvider extends DumpableBlock {
  @NotNull
  Properties getExtractedProperties();

  String getOldProductVersion();

  Path getKeystorePath();

  SecureContent getExtractedSecureContent();

  ValidationResult getExtractedSecureContentValidationResult();

  String getKeystorePassword();

  boolean isExternalHubUsed();

  boolean getIsRestore();

  Map<String, String> getHubServiceIdsWithSecrets();
}
