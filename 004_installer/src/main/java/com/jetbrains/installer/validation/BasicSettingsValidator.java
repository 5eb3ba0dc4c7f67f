/*
 * Validates the wizard's basic settings block and collects all problems in one ValidationResult
 * instead of stopping at the first. validate checks the base URL and connector mode through
 * BundlePropertiesValidator, then the product locale against the locales the wizard offers, then
 * four directory paths, then the secure content. Each directory goes through a chain of path
 * validators picked by field name, and only the first failing validator reports, so each path adds
 * at most one error. getDisabledFields reports which path fields are disabled for the Docker and
 * JAR installation types.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.BundleInstallationType;
import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.SupportedLocale;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.WizardInfo;
import com.jetbrains.installer.model.blocks.BasicSettings;
import com.jetbrains.installer.validation.folder.InstallPathValidator;
import com.jetbrains.installer.validation.folder.impl.CleanDataFolderValidator;
import com.jetbrains.installer.validation.folder.impl.EmptyPathValidator;
import com.jetbrains.installer.validation.folder.impl.FolderWriteAccessValidator;
import com.jetbrains.installer.validation.folder.impl.NonRootPathValidator;
import com.jetbrains.installer.validation.folder.impl.OldDataPathValidator;
import com.jetbrains.service.util.SecureMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The class is itself an InstallPathValidator, so callers can use it as one path check that runs
 * the whole per-field chain.
 */
@Component
public class BasicSettingsValidator implements InstallPathValidator {
  @Autowired
  BundlePropertiesValidator bundlePropertiesValidator;

  @Autowired
  FolderWriteAccessValidator writeAccessValidator;

  @Autowired
  CleanDataFolderValidator cleanDataFolderValidator;

  @Autowired
  EmptyPathValidator emptyPathValidator;

  @Autowired
  NonRootPathValidator nonRootPathValidator;

  @Autowired
  OldDataPathValidator oldDataPathValidator;

  @Autowired
  private WizardInfo wizardInfo;
  
  @Autowired
  private WizardBackendConfig wizardBackendConfig;

  public BasicSettingsValidator() {
  }

  @NotNull
  public ValidationResult validate(@NotNull BasicSettings settings) {
    ValidationResult result = new ValidationResult();

    bundlePropertiesValidator.validateUrl(settings.getBaseUrl(), "baseUrl", result);
    settings.getServerConnectorModeSettings().validate(bundlePropertiesValidator, result);

    // If the wizard offers locales, a missing selection is an error and a selection must be among
    // them. If it offers none, null is accepted and any chosen locale is rejected, e.g. "de" with
    // an empty list gives LOCALE_IS_NOT_SUPPORTED.
    final Collection<SupportedLocale> availableProductLocales = wizardInfo.getAvailableProductLocales();
    final String selectedProductLocale = settings.getProductLocale();
    if (!availableProductLocales.isEmpty()) {
      if (selectedProductLocale == null)
        result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("Locale cannot be empty",
                                                                                "productLocale"));
      else if (!SupportedLocale.containsLocale(availableProductLocales, selectedProductLocale)) {
        final String errorMessage = "Locale '" + selectedProductLocale + "' is not supported";
        result.addError(ValidationError.LOCALE_IS_NOT_SUPPORTED.toErrorInfo(Collections.singletonMap("locale",
                                                                                                     selectedProductLocale),
                                                                             errorMessage,
                                                                             "productLocale"));
      }
    } else if (selectedProductLocale != null) {
      final String errorMessage = "Locale '" + selectedProductLocale + "' is not supported";
      result.addError(ValidationError.LOCALE_IS_NOT_SUPPORTED.toErrorInfo(Collections.singletonMap("locale", selectedProductLocale),
                                                                           errorMessage,
                                                                           "productLocale"));
    }

    // Path errors are appended after the URL, connector and locale errors, so the result lists
    // problems in the order of the checks.
    checkPaths(settings, result);

    // Secure content is validated only when secure mode is not DISABLE and content is present; a
    // null secure content adds no error here.
    if (settings.getServerConnectorModeSettings().getSecureMode() != SecureMode.DISABLE
            && settings.getSecureContent() != null) {
      settings.getSecureContent().validate(result);
    }
    return result;
  }

  private void checkPaths(@NotNull BasicSettings settings, @NotNull ValidationResult result) {
    // Errors are gathered first and then added in a fixed order: dataDir, tempDir, logsDir,
    // backupsDir.
    List<ErrorInfo> errors = new ArrayList<>();
    ErrorInfo errorInfo;
    errorInfo = checkPath(settings.getDataDir(), "dataDir");
    if (errorInfo != null) errors.add(errorInfo);

    errorInfo = checkPath(settings.getTempDir(), "tempDir");
    if (errorInfo != null) errors.add(errorInfo);

    errorInfo = checkPath(settings.getLogsDir(), "logsDir");
    if (errorInfo != null) errors.add(errorInfo);

    errorInfo = checkPath(settings.getBackupsDir(), "backupsDir");
    if (errorInfo != null) errors.add(errorInfo);

    for (ErrorInfo error : errors) {
      result.addError(error);
    }
  }

  /**
   * Runs the field's validators in order and returns the first non-null error. For example, an
   * empty dataDir stops at the empty-path check, so write access is never tested. A null or empty
   * validator collection means no error.
   */
  @Override
  @Nullable
  public ErrorInfo checkPath(@NotNull String path, @NotNull String fieldName) {
    Collection<InstallPathValidator> validators = getFolderValidators(fieldName);
    if (validators == null || validators.isEmpty())
      return null;

    for (InstallPathValidator validator : validators) {
      ErrorInfo validatorResult = validator.checkPath(path, fieldName);
      if (validatorResult != null)
        return validatorResult;
    }

    return null;
  }

  /**
   * The order is significant because checkPath stops at the first failure. dataDir gets five
   * checks (empty, non-root, old data, clean folder, write access); every other field name gets
   * only the empty and write-access checks.
   */
  public Collection<InstallPathValidator> getFolderValidators(@NotNull String property) {
    if ("dataDir".equals(property)) {
      return Arrays.asList(emptyPathValidator, nonRootPathValidator, oldDataPathValidator, cleanDataFolderValidator, writeAccessValidator);
    } else {
      return Arrays.asList(emptyPathValidator, writeAccessValidator);
    }
  }

  /**
   * DOCKER disables all four directory fields, JAR disables only dataDir, and any other type
   * disables none. The returned set cannot be modified by the caller.
   */
  public Set<String> getDisabledFields(){
    Set<String> disabledFields = new HashSet<>();
    if (BundleInstallationType.DOCKER == wizardBackendConfig.getInstallationType()) {
      Collections.addAll(
              disabledFields,
              "backupsDir",
              "dataDir",
              "logsDir",
              "tempDir");
    }
    else if (BundleInstallationType.JAR == wizardBackendConfig.getInstallationType()){
      Collections.addAll(disabledFields, "dataDir");
    }

    return Collections.unmodifiableSet(disabledFields);
  }
}
