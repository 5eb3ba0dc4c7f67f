/*
 * Validates the settings of an upgrade wizard step and collects the problems it finds into one
 * ValidationResult instead of stopping at the first. validate checks the logs, temp and backups
 * directories, the base URL, the listen ports and an optional external Hub URL. It then either
 * reports that leftover data from an earlier upgrade must be removed or checks the data directory,
 * and last it checks the secure content. The injected upgrade source and default upgrade settings
 * describe the previous installation, and they decide which port and data-directory errors are
 * reported. getDisabledFields tells the UI which directory fields it may not change for a given
 * installation type.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.BundleInstallationType;
import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.bundle.hub_client.util.validation.HubUrlValidator;
import com.jetbrains.bundle.hub_client.util.validation.ValidationResult;
import com.jetbrains.installer.model.WizardBackendConfig;
import com.jetbrains.installer.model.WizardInfo;
import com.jetbrains.installer.model.blocks.ServerConnectorModeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.installer.rest.UpgradeSourceResource;
import com.jetbrains.installer.util.WizardHubUtil;
import com.jetbrains.installer.validation.folder.impl.CleanDataFolderValidator;
import com.jetbrains.installer.validation.folder.impl.FolderWriteAccessValidator;
import com.jetbrains.service.util.SecureMode;
import com.jetbrains.service.util.SystemUtil;
import com.jetbrains.service.util.cmd.CmdUtil;
import com.jetbrains.service.util.cmd.ExecutionResult;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class UpgradeSettingsValidator {
  /**
   * Describes where the previous installation comes from; it can be null, so
   * checkIfOldUpgradeDataShouldBeBackedUp tests it before use.
   */
  @Resource(name = "upgradeSource")
  private UpgradeSource upgradeSource;

  @Autowired
  BundlePropertiesValidator bundlePropertiesValidator;

  @Autowired
  BundleUpgradeHelper upgradeHelper;

  @Autowired
  WizardBackendConfig wizardBackendConfig;

  @Autowired
  WizardInfo wizardInfo;

  /**
   * Its completed flag decides whether leftover upgrade data still blocks validation.
   */
  @Autowired
  UpgradeSourceResource.OldUpgradeDataInfo oldUpgradeDataInfo;

  @Autowired
  WizardHubUtil wizardHubUtil;

  /**
   * Settings taken from the previous installation; their ports and data directory are compared
   * with the user's values to pick a more specific error message.
   */
  @Resource(name = "defaultUpgradeSettings")
  private UpgradeSettings defaultUpgradeSettings;

  @Autowired
  CleanDataFolderValidator cleanDataFolderValidator;

  @Autowired
  protected FolderWriteAccessValidator writeAccessValidator;

  protected final Logger LOG = LoggerFactory.getLogger(getClass().getName());

  @NotNull
  public ValidationResult validate(@NotNull UpgradeSettings data) {
    ValidationResult result = new ValidationResult();

    validateLogsDirectory(result, data.getLogsDir());
    validateDirectory(result, data.getTempDir(), "tempDir");
    validateDirectory(result, data.getBackupsDir(), "backupsDir");
    bundlePropertiesValidator.validateUrl(data.getBaseUrl(), "baseUrl", result);
    validateListenAddressAndPort(data, result);
    validateExternalHubUrl(result, data);

    // The leftover-data error is added only when no other error exists, so the user fixes ordinary
    // input first. In that branch dataDir is not checked at all.
    if (checkIfOldUpgradeDataShouldBeBackedUp()) {
      if (!result.hasErrors()) {
        result.addError(ValidationError.OLD_UPGRADE_DATA_MUST_BE_REMOVED.toErrorInfo("sourceLocation"));
      }
    } else {
      validateDirectory(result, data.getDataDir(), "dataDir");
    }

    // Secure content is checked only when secure mode is on and a new certificate is used, because
    // reusing the old certificate needs no new content.
    if (data.getServerConnectorModeSettings().getSecureMode() != SecureMode.DISABLE && !data.isUseOldServerCertFlag()) {
      data.getSecureContent().validate(result);
    }

    return result;
  }

  /**
   * Errors are gathered in a separate result so that hasErrors reflects only Hub problems. If the
   * URL is valid, the validator's returned URL replaces the user's input before the service
   * registration check, and then everything is merged into the main result.
   */
  private void validateExternalHubUrl(ValidationResult result, @NotNull UpgradeSettings data) {
    if (data.getContext().isExternalHubUsed()) {

      ValidationResult externalHubValidationResult = new ValidationResult();

      HubUrlValidator hubUrlValidator = wizardHubUtil.getHubUrlValidatorForBaseUrl(data.getBaseUrl());
      final String hubUrl = hubUrlValidator.validate(data.getExternalHubUrl(), externalHubValidationResult, "externalHubUrl", true);
      if (!externalHubValidationResult.hasErrors()) {
        data.setExternalHubUrl(hubUrl);
        hubUrlValidator.checkServicesAreRegisteredInHub(hubUrl, data.getContext().getHubServiceIdsWithSecrets(), externalHubValidationResult, "externalHubUrl");
      }

      result.updateFrom(externalHubValidationResult);
    }
  }

  private void validateListenAddressAndPort(@NotNull UpgradeSettings data, @NotNull ValidationResult result) {
    final ServerConnectorModeSettings serverConnectorModeSettings = data.getServerConnectorModeSettings();
    if (serverConnectorModeSettings != null) {
      serverConnectorModeSettings.validate(bundlePropertiesValidator, result);
      // Both ports are checked after validation, so a bind failure on either one can be reworded.
      rewritePortValidationErrorIfNeeded(result, serverConnectorModeSettings, "nonSecureListenPort");
      rewritePortValidationErrorIfNeeded(result, serverConnectorModeSettings, "secureListenPort");
    }
  }

  /**
   * A bind failure is reworded only if one of the user's ports also appears in the default
   * settings' ports. For example, ports {8080, 8443} and default ports {8080} overlap, so both
   * port errors are removed and one error naming the product is added for portProperty. A later
   * call for the other port then finds no error to rewrite.
   */
  private void rewritePortValidationErrorIfNeeded(@NotNull ValidationResult result, @NotNull ServerConnectorModeSettings serverConnectorModeSettings, @NotNull String portProperty) {
    final ErrorInfo error = result.getErrorForField(portProperty);
    if (error != null && ValidationError.COULD_NOT_LISTEN_ON_ADDRESS_AND_PORT.checkErrorType(error)) {
      if (!Collections.disjoint(serverConnectorModeSettings.getPorts(), defaultUpgradeSettings.getServerConnectorModeSettings().getPorts())) {
        result.removeErrorForField("nonSecureListenPort");
        result.removeErrorForField("secureListenPort");

        final HashMap<String, String> parameters = new HashMap<>();
        // Keeps the original error's parameters, or none if it had none, and adds the product name
        // for the new message.
        parameters.putAll(error.getParameters() != null ? error.getParameters() : Collections.emptyMap());
        parameters.put("product", wizardInfo.getProductName());
        final ErrorInfo newErrorMessage = ValidationError.COULD_NOT_LISTEN_ON_ADDRESS_AND_PORT_TAKEN_FROM_BACKUP.toErrorInfo(parameters, error.getDeveloperMessage() != null ? error.getDeveloperMessage() : "", portProperty);
        result.addError(newErrorMessage);
      }
    }
  }

  /**
   * Returns true only when an upgrade is detected, a source location is known, the source is not
   * the current installation directory used as an old install directory, and the leftover upgrade
   * data has not been marked completed. For example, type OLD_INSTALL_DIR with a source path equal
   * to the installation directory returns false.
   */
  private boolean checkIfOldUpgradeDataShouldBeBackedUp() {
    if (wizardBackendConfig.isUpgradeDetected() && upgradeSource != null && upgradeSource.getSourceLocation() != null) {
      Path installationDir = Paths.get(wizardBackendConfig.getInstallationDirectory());
      Path sourceLocation = Paths.get(upgradeSource.getSourceLocation());
      if (!UpgradeSource.Type.OLD_INSTALL_DIR.equals(upgradeSource.getType()) || !installationDir.equals(sourceLocation)) {
        if (oldUpgradeDataInfo.getCompleted()) {
          return false;
        }
        return true;
      }
    }
    return false;
  }

  private void validateLogsDirectory(@NotNull ValidationResult result, @Nullable String dir) {
    final String uiProperty = "logsDir";
    validateDirectory(result, dir, uiProperty);
    // The lock check runs only on a directory that passed the basic checks, so it never handles an
    // empty or invalid path.
    if (dir != null && !result.hasErrorForField(uiProperty)) {
      checkLogsDirIsNotLockedByAnotherInstance(result, dir, uiProperty);
    }
  }

  /**
   * Does nothing when the directory is the bundle's own logs directory. Otherwise it runs the
   * status script of the instance recorded in launcher.home. Any failure to read, resolve, list or
   * run, and any non-zero exit code, is logged at debug level and treated as no conflict. An error
   * is added only when the status output lacks "shut down".
   */
  private void checkLogsDirIsNotLockedByAnotherInstance(@NotNull ValidationResult result, @NotNull String dir, @NotNull String property) {
    final Path logsLocation = Paths.get(dir);
    if(!wizardBackendConfig.getBundleLogsDir().equals(logsLocation)) {
      // launcher.home points to the home of the instance writing to this directory; its status script tells whether it still runs
      final Path launcherHomeFile = logsLocation.resolve("launcher.home");
      if (Files.exists(launcherHomeFile)) {
        String bundleHomePathAsString;
        try {
            bundleHomePathAsString = new String(Files.readAllBytes(launcherHomeFile), "UTF-8");
          } catch (IOException e) {
            LOG.debug(String.format("Failed to read file %s: %s", launcherHomeFile.toString(), e.getMessage()));
            return;
          }

          final Path bundleHome;
          try {
            bundleHome = Paths.get(bundleHomePathAsString);
          } catch (InvalidPathException e) {
            LOG.debug(String.format("Product home path %s taken from file %s is invalid", bundleHomePathAsString, launcherHomeFile));
            return;
          }
          // The script name is the last .sh or .bat entry in directory listing order, without its
          // extension; for example "app.sh" gives "app". If no entry matches, no status check is
          // made.
          String scriptName = null;
          try (DirectoryStream<Path> stream = Files.newDirectoryStream(bundleHome.resolve("bin"))) {
            for (Path path : stream) {
              String fileName = path.getFileName().toString();
              if (fileName.endsWith(".sh") || fileName.endsWith(".bat")) {
                scriptName = fileName.substring(0, fileName.lastIndexOf("."));
              }
            }
          } catch (IOException e) {
            LOG.debug(String.format("Failed to iterate through the content of directory %s", bundleHome.toString()));
            return;
          }
          if (scriptName != null) {
            final String fullScriptName = CmdUtil.getScriptName(bundleHome, Paths.get("bin").resolve(scriptName).toString());
            final ExecutionResult statusResult;
            try {
              statusResult = CmdUtil.executeCommandWithExitCode(fullScriptName, bundleHome, null, Collections.singletonList("status"), Collections.emptyList(), null);
            } catch (Exception e) {
              LOG.debug(String.format("Failed to execute status command in %s", bundleHome.toString()), e);
              return;
            }
            // A non-zero exit code gives no reliable answer, so the directory is accepted.
            if (statusResult.exitCode != 0) {
              LOG.debug(String.format("product status command at %s returned with exit code %s", bundleHome.toString(), statusResult.exitCode));
              return;
            }
            if (!statusResult.myCommandOutput.contains("shut down"))
            {
              result.addError(ValidationError.LOGS_DIRECTORY_IS_USED_BY_ANOTHER_INSTANCE.toErrorInfo(Collections.singletonMap("path", bundleHome.toString()), property));
            } else {
              LOG.debug(String.format("Log directory of another shut down instance is used: %s", dir));
            }
          }
      }
    }
  }

  /**
   * Checks run in this order: empty, unparsable path, not writable. Each one stops at the first
   * failure, so a property gets at most one of these errors. Only dataDir gets the extra root and
   * emptiness checks.
   */
  public void validateDirectory(@NotNull ValidationResult result, @Nullable String dir, @NotNull String property) {
    if (StringUtils.isEmpty(dir)) {
      result.addError(ValidationError.PROPERTY_MUST_NOT_BE_EMPTY.toErrorInfo("Directory must be specified", property));
      return;
    }

    final Path path;
    try {
      path = Paths.get(dir);
    } catch (InvalidPathException e) {
      result.addError(ValidationError.INVALID_LOCATION.toErrorInfo(
              Collections.singletonMap("message", e.getMessage()),
              "Directory " + dir + " is invalid: " + e.getMessage(), property));
      return;
    }

    final String error = SystemUtil.checkFolderIsWritable(path.toFile());
    if (error != null) {
      result.addError(writeAccessValidator.constructNoWriteAccessError(error, "Directory " + dir + " is not accessible: " + error, property));
      return;
    }

    if ("dataDir".equals(property)) {
      // A path without a parent, such as "/", is a file system root and is rejected before the
      // emptiness check.
      if (path.getParent() == null) {
        result.addError(ValidationError.LOCATION_MUST_NOT_BE_FILE_SYSTEM_ROOT.toErrorInfo(property));
        return;
      }

      // A non-null result means the folder did not pass the existing-and-empty check. Whether that
      // is allowed depends on the kind of upgrade source.
      final ErrorInfo dataDirError = cleanDataFolderValidator.checkPath(path.toString(), property);
      if (dataDirError != null) {
        LOG.debug(String.format("Directory %s has not passed 'existing&empty' folder validation: %s", path, dataDirError.getDescription()));
        final String sourceLocationString = upgradeSource.getSourceLocation();
        // When upgrading from an old install directory, a non-empty folder is accepted only if it
        // is the data directory from the default settings.
        if (!StringUtils.isEmpty(sourceLocationString) && UpgradeSource.Type.OLD_INSTALL_DIR.equals(upgradeSource.getType())) {
          final Path oldDataDir = Paths.get(defaultUpgradeSettings.getDataDir());
          if (!path.equals(oldDataDir)) {
            result.addError(ValidationError.DATA_DIRECTORY_MUST_BE_EMPTY_OR_FROM_OLD_INSTALLATION.toErrorInfo(
                    Collections.singletonMap("dir", path.toString()),
                    "Data directory " + path + "is not empty and not equals to data dir from old installation", property));
          }
        } else if (!StringUtils.isEmpty(sourceLocationString) && upgradeSource.getType().isBackup()) {
          // For a backup source, a non-empty folder is accepted only if the source location is an
          // existing directory equal to it. Otherwise a folder that matches the data directory
          // taken from the backup gets a backup-specific error, and any other folder gets the
          // generic one.
          final Path sourceLocation = Paths.get(sourceLocationString);
          if (!Files.isDirectory(sourceLocation) || !sourceLocation.equals(path)) {
            final Path oldDataDirTakenFromBackup = Paths.get(defaultUpgradeSettings.getDataDir());
            if (path.equals(oldDataDirTakenFromBackup)) {
              final HashMap<String, String> parameters = new HashMap<>();
              parameters.put("dir", path.toString());
              parameters.put("product", wizardInfo.getProductName());
              result.addError(ValidationError.DATA_DIRECTORY_TAKEN_FROM_BACKUP_IS_NOT_EMPTY.toErrorInfo(
                      parameters,
                      "Data directory " + path + " was taken from backup, but it is not empty", property));
            } else {
              result.addError(ValidationError.DIRECTORY_MUST_BE_EMPTY.toErrorInfo("Directory " + path + " is not empty", property));
            }
          }
        } else {
          // Without a source location, any non-empty data directory is rejected.
          result.addError(ValidationError.DIRECTORY_MUST_BE_EMPTY.toErrorInfo("Directory " + path + " is not empty", property));
        }
      }
    }
  }

  @NotNull
  public Set<String> getDisabledFields() {
    final Set<String> disabledFields = new HashSet<String>();
    if (BundleInstallationType.DOCKER == wizardBackendConfig.getInstallationType()) {
      Collections.addAll(disabledFields, "backupsDir", "dataDir", "logsDir", "tempDir");
    } else if (BundleInstallationType.JAR == wizardBackendConfig.getInstallationType()) {
      Collections.addAll(disabledFields, "dataDir");
    }
    return Collections.unmodifiableSet(disabledFields);
  }
}
