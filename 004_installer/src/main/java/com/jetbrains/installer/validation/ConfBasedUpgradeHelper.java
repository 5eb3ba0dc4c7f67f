package com.jetbrains.installer.validation;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.BundleInstallationType;
import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.installer.model.PathInfo;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSettingsContext;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * Upgrade helper to work with backups which have been created with common bundle backup creation scripts
 */
@SuppressWarnings({"WeakerAccess"})
/* package */ abstract class ConfBasedUpgradeHelper extends BaseUpgradeHelper {
  // Keeps only subdirectories, so loose files next to a single backup folder don't prevent it from
  // being picked as the root.
  private static final DirectoryStream.Filter<Path> FOLDERS_FILTER = new DirectoryStream.Filter<Path>() {
    @Override
    public boolean accept(Path entry) {
      return Files.isDirectory(entry);
    }
  };

  /**
   * Validates that provided directory is suitable to create upgradeSource
   * runs other necessary checks
   */
  @Override
  protected void validateOldInstallationDir(@NotNull Path installationDir, @NotNull Properties extractedProperties, @NotNull String property, @NotNull Path sourceLocation) throws UpgradeValidationException {
    // The old installation's data dir comes from its own config and has to hold data, or there is
    // nothing to upgrade from.
    Path dataDir = resolveDirFromInstallation(installationDir, BundleProperty.DATA_DIR, property);
    checkDataDirResolvedFromOldInstallationIsNotEmpty(dataDir, property, sourceLocation);
  }

  /**
   * Validates that provided directory contains suitable backup
   * Runs other necessary checks
   * @param location path to backup location (can be root backupDir directly or any parent directory with single subdirectory)
   */
  @Override
  protected final void validateBackupDir(@NotNull Path location, @NotNull Properties extractedProperties, @NotNull String property, @NotNull UpgradeSource.Type type) throws UpgradeValidationException {
    // The location may be the backup root or a parent holding exactly one backup folder, so the
    // real root is resolved before any checks.
    Path backupDir = findRootBackupDir(location, "sourceLocation");

    // Conf is validated before the subclass data check, so a missing bundle.properties is reported
    // ahead of data-layout errors.
    validateConfFromBackupDir(property, backupDir, type);
    validateDataFromBackupDir(property, backupDir); // custom logic
  }

  /**
   * Validates conf directory of backup
   * checks actual existence of conf directory and conf files
   */
  protected final void validateConfFromBackupDir(@NotNull String property, @NotNull Path backupDir, @NotNull UpgradeSource.Type type) throws UpgradeValidationException {
    Path confDir = backupDir.resolve("conf");

    // check service files presence
    Properties bundleUpgradePropertiesFromConf = loadUpgradePropertiesFromBackupConfDir(confDir, property);
    // Only bundle.properties is mandatory here; the upgrade properties may be null and are still
    // passed on to the version check.
    Properties bundlePropertiesFromConf = loadBundlePropertiesFromConfDir(confDir, property);

    if (bundlePropertiesFromConf == null) {
      ErrorInfo errorInfo = getNoPropertiesFileInConfError(property, backupDir, type, "bundle.properties");
      throw new UpgradeValidationException(errorInfo);
    }

    // Rejects backups whose product name or versions don't fit this installer, using the upgrade
    // properties and bundle.properties together.
    checkProductNameAndVersions(bundleUpgradePropertiesFromConf, bundlePropertiesFromConf, property, type);
  }

  @NotNull
  private ErrorInfo getNoPropertiesFileInConfError(@NotNull String property, @NotNull Path backupDir, @NotNull UpgradeSource.Type type, @NotNull String propertiesFileName) {
    ErrorInfo errorInfo;
    // Archive backups are unpacked to a location the user never chose, so their message leaves out
    // the directory and uses a separate error code.
    if (type == UpgradeSource.Type.BACKUP_ARCHIVE) {
      String message = String.format("Cannot find config file %s in backup", propertiesFileName);
      errorInfo = ValidationError.BUNDLE_CONFIG_NOT_FOUND_IN_BACKUP_ARCHIVE.toErrorInfo(message, property);
    } else {
      String message = String.format("Cannot find config file %s in backup in directory %s", propertiesFileName, backupDir.toString());
      errorInfo = ValidationError.BUNDLE_CONFIG_NOT_FOUND_IN_UNCOMPRESSED_BACKUP.toErrorInfo(message, property);
    }
    return errorInfo;
  }

  /**
   * Validate specific data content of backup directory
   * @param property user property name to attach errors
   * @param backupDir root dir of application backup
   */
  protected abstract void validateDataFromBackupDir(@NotNull String property, @NotNull Path backupDir) throws UpgradeValidationException;

  /**
   * Searches for backup dir containing conf directory
   *
   * @throws UpgradeValidationException if not found
   * @param location path to backup location (can be root backupDir directly or any parent directory with single subdirectory)
   * @param uiProperty property name to attach to error (if some will occur here)
   * @return root backup dir
   */
  @NotNull
  protected final Path findRootBackupDir(@NotNull Path location, @NotNull String uiProperty) throws UpgradeValidationException {
    try {
      // A read failure on the location is reported as an inaccessible or empty error, not as bad
      // backup content.
      List<Path> subDirs = listFilteredPaths(location, FOLDERS_FILTER);
      // A single subdirectory wins only if it itself looks like a backup; otherwise the location
      // is tested directly. Two or more subdirectories always fall through to that direct test.
      if (subDirs.size() == 1 && looksLikeBackupDir(subDirs.get(0))) {
        return subDirs.get(0);
      }

      if (!looksLikeBackupDir(location)) {
        String message = String.format("Cannot find data and conf directories in backup %s", location.toString());
        throw new UpgradeValidationException(ValidationError.INVALID_BACKUP_CONTENT.toErrorInfo(message, uiProperty));
      }

      return location;
    } catch (IOException e) {
      String message = String.format("Cannot process backup in directory %s: %s", location.toString(), e.getMessage());
      throw new UpgradeValidationException(
          writeAccessValidator.constructInaccessibleOrEmptyError(location.toString(), message, uiProperty)
      );
    }
  }

  /**
   * Checks that provided dir has all subfolders and files we expect to see in real backup directory
   * specific checking is performed in subclasses
   * @return true if specific conditions and common heuristic check was passed
   */
  protected boolean looksLikeBackupDir(@NotNull Path path) {
    // A backup needs a conf dir and a resolvable data dir, and must not contain
    // internal/conf/bundle_build.properties.
    Path confDir = path.resolve("conf");
    Path buildTimeConfFile = path.resolve("internal")
        .resolve("conf")
        .resolve("bundle_build.properties");
    // Subclasses decide where data lives; null here makes the whole check false.
    Path resolvedDataDir = resolveDataDirFromBackupDir(path);

    return
      resolvedDataDir != null &&
      Files.exists(resolvedDataDir) && Files.isDirectory(resolvedDataDir) &&
      Files.exists(confDir) && Files.isDirectory(confDir) &&
      // Check for absence of internal/conf/bundle_build.properties here may be controversial
      // Existence of this file in supposed backup dir says we've got an old installation root or its data dir instead of backup
      // Absence of bundle_build.properties doesn't prove that we've got a backup
      !Files.exists(buildTimeConfFile);
  }

  /**
   * Resolves data directory inside backup
   * null result may mean
   * 1) backup is invalid (dataDir is expected to be always) data structure. Backup validator should report this
   * 2) data directory was specified somewhere else
   *
   * @param backupDir root directory of backup instance
   * @return data directory or null if no resolve is possible and validation should return false
   */
  protected abstract Path resolveDataDirFromBackupDir(Path backupDir);

  @Override
  protected UpgradeSettings extractSettingsFromOldInstallation(@NotNull Path location, @NotNull Properties extractedProperties) throws UpgradeValidationException {
    UpgradeSettings upgradeSettings = new UpgradeSettings();
    UpgradeSettingsContext upgradeSettingsContext = new UpgradeSettingsContext();
    upgradeSettings.setContext(upgradeSettingsContext);

    BundleEnvironment bundleEnv = new BundleEnvironment(location);
    String property = "sourceLocation";
    Properties bundleProperties = loadBundlePropertiesFromInstallationDir(bundleEnv, property);
    Properties bundleUpgradeProperties = loadUpgradePropertiesFromInstallationDir(bundleEnv, property);
    Properties hubProperties = loadHubPropertiesFromInstallationDir(bundleEnv, property);

    String oldProductVersion = getOldProductVersionFromConfigs(bundleUpgradeProperties, bundleProperties);
    // Same full version on both sides means this is a restore, not a version upgrade.
    boolean isRestore = Objects.equals(wizardBackendConfig.getProductFullVersion(), oldProductVersion);

    String baseUrl = bundleProperties.getProperty(BundleProperty.BASE_URL.getName());
    String listenPort = bundleProperties.getProperty(BundleProperty.LISTEN_PORT.getName());
    // Docker installations don't take the listen port from the old installation
    if (wizardBackendConfig.getInstallationType() == BundleInstallationType.DOCKER) {
      listenPort = null;
    }
    String listenAddress = bundleProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());
    // Docker installations don't take the listen address from the old installation
    if (wizardBackendConfig.getInstallationType() == BundleInstallationType.DOCKER) {
      listenAddress = null;
    }
    // Each directory falls back to the wizard default when the old config has no suitable value,
    // and is then given a trailing separator before it is stored.
    String suitableOldDataDir = getSuitableDirFromUpgradeSourceConfigs(bundleProperties, BundleProperty.DATA_DIR);
    String dataDir = getFromDefaultsIfNull(suitableOldDataDir, BundleProperty.DATA_DIR.getName());
    String suitableOldLogsDir = getSuitableDirFromUpgradeSourceConfigs(bundleProperties, BundleProperty.LOGS_DIR);
    String logsDir = getFromDefaultsIfNull(suitableOldLogsDir, BundleProperty.LOGS_DIR.getName());
    String suitableOldTempDir = getSuitableDirFromUpgradeSourceConfigs(bundleProperties, BundleProperty.TEMP_DIR);
    String tempDir = getFromDefaultsIfNull(suitableOldTempDir, BundleProperty.TEMP_DIR.getName());
    String suitableOldBackupsDir = getSuitableDirFromUpgradeSourceConfigs(bundleProperties, BundleProperty.BACKUPS_DIR);
    String backupsDir = getFromDefaultsIfNull(suitableOldBackupsDir, BundleProperty.BACKUPS_DIR.getName());
    // Defaulted after the Docker handling so only the base URL gets a default; port and address
    // stay null for Docker.
    baseUrl = getFromDefaultsIfNull(baseUrl, BundleProperty.BASE_URL.getName());

    // Hub counts as external whenever the bundled hub service is off, and only then is the old hub
    // URL carried over.
    final boolean isExternalHubUsed = !PropertiesBasedConfigurationHelper.getHelper()
        .isServiceEnabled(bundleProperties, "hub");
    final String externalHubUrl = (isExternalHubUsed ? bundleProperties.getProperty(BundleProperty.HUB_URL.getName()) : null);

    String redirectionFromHttpFlag = bundleProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getName());
    String nonSecureRedirectListenPort = bundleProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName());
    String secureMode = bundleProperties.getProperty(BundleProperty.SECURE_MODE.getName());
    // Uses the explicit listen values so the Docker nulling above takes effect; the backup path
    // reads them straight from the properties instead.
    extractConnectorSettings(upgradeSettings, listenAddress, listenPort, redirectionFromHttpFlag, nonSecureRedirectListenPort, secureMode);
    // Secure mode is read back from the settings just filled in, so the connector settings have to
    // be extracted first.
    extractKeystoreInfo(upgradeSettings, bundleProperties, upgradeSettings.getServerConnectorModeSettings().getSecureMode(), bundleEnv.getConfDir(), upgradeSettingsContext);

    upgradeSettings.setBaseUrl(baseUrl);
    upgradeSettings.setDataDir(PathInfo.ensureEndsAsDir(dataDir));
    upgradeSettings.setTempDir(PathInfo.ensureEndsAsDir(tempDir));
    upgradeSettings.setLogsDir(PathInfo.ensureEndsAsDir(logsDir));
    upgradeSettings.setBackupsDir(PathInfo.ensureEndsAsDir(backupsDir));

    upgradeSettingsContext.setExtractedProperties(extractedProperties);
    upgradeSettingsContext.setOldProductVersion(oldProductVersion);
    upgradeSettingsContext.setExternalHubUsed(isExternalHubUsed);
    upgradeSettings.setExternalHubUrl(externalHubUrl);
    upgradeSettingsContext.setIsRestore(isRestore);

    // Copies the hub service IDs and secrets so the new installation keeps its existing hub
    // registration.
    setHubServiceIdsAndSecretsFromHubProperties(upgradeSettingsContext, hubProperties);

    return upgradeSettings;
  }

  @Override
  protected UpgradeSettings extractSettingsFromBackup(@NotNull Path location, @NotNull Properties extractedProperties, @NotNull UpgradeSource.Type type) throws UpgradeValidationException {
    // Full validation runs first, so the lookups below can expect conf and data to be present.
    validateBackupDir(location, extractedProperties, "sourceLocation", type);

    String property = "sourceLocation";
    // Resolved again because validation doesn't return the root; the same rules give the same
    // directory.
    Path backupDir = findRootBackupDir(location, "sourceLocation");
    UpgradeSettings upgradeSettings = new UpgradeSettings();
    UpgradeSettingsContext upgradeSettingsContext = new UpgradeSettingsContext();
    upgradeSettings.setContext(upgradeSettingsContext);

    Path confDir = backupDir.resolve("conf");
    Properties bundleProperties = loadBundlePropertiesFromConfDir(confDir, property);
    if (bundleProperties == null) {
      ErrorInfo errorInfo = getNoPropertiesFileInConfError(property, backupDir, type, "bundle.properties");
      throw new  UpgradeValidationException(errorInfo);
    }
    // Unlike the old-installation path, a backup must include hub.properties, since the hub
    // secrets are read only from it.
    final Properties hubProperties = loadHubPropertiesFromConfDir(confDir, property);
    if (hubProperties == null) {
      ErrorInfo errorInfo = getNoPropertiesFileInConfError(property, backupDir, type, "hub.properties");
      throw new  UpgradeValidationException(errorInfo);
    }
    Properties bundleUpgradeProperties = loadUpgradePropertiesFromBackupConfDir(confDir, property);

    String oldProductVersion = getOldProductVersionFromConfigs(bundleUpgradeProperties, bundleProperties);
    boolean isRestore = Objects.equals(wizardBackendConfig.getProductFullVersion(), oldProductVersion);

    String baseUrl = bundleProperties.getProperty(BundleProperty.BASE_URL.getName());
    baseUrl = getFromDefaultsIfNull(baseUrl, BundleProperty.BASE_URL.getName());
    String suitableOldDataDir = getSuitableDirFromUpgradeSourceConfigs(bundleProperties, BundleProperty.DATA_DIR);
    String dataDir = getFromDefaultsIfNull(suitableOldDataDir, BundleProperty.DATA_DIR.getName());
    String suitableOldTempDir = getSuitableDirFromUpgradeSourceConfigs(bundleProperties, BundleProperty.TEMP_DIR);
    String tempDir = getFromDefaultsIfNull(suitableOldTempDir, BundleProperty.TEMP_DIR.getName());
    String suitableOldLogsDir = getSuitableDirFromUpgradeSourceConfigs(bundleProperties, BundleProperty.LOGS_DIR);
    String logsDir = getFromDefaultsIfNull(suitableOldLogsDir, BundleProperty.LOGS_DIR.getName());
    String suitableOldBackupsDir = getSuitableDirFromUpgradeSourceConfigs(bundleProperties, BundleProperty.BACKUPS_DIR);
    String backupsDir = getFromDefaultsIfNull(suitableOldBackupsDir, BundleProperty.BACKUPS_DIR.getName());
    final boolean isExternalHubUsed = !PropertiesBasedConfigurationHelper.getHelper()
        .isServiceEnabled(bundleProperties, "hub");
    final String externalHubUrl = (isExternalHubUsed ? bundleProperties.getProperty(BundleProperty.HUB_URL.getName()) : null);

    // Backups keep the stored listen address and port even for Docker installations; only the
    // old-installation path drops them.
    extractConnectorSettings(upgradeSettings, bundleProperties);
    extractKeystoreInfo(upgradeSettings, bundleProperties, upgradeSettings.getServerConnectorModeSettings().getSecureMode(), confDir, upgradeSettingsContext);

    upgradeSettings.setBaseUrl(baseUrl);
    upgradeSettings.setDataDir(PathInfo.ensureEndsAsDir(dataDir));
    upgradeSettings.setTempDir(PathInfo.ensureEndsAsDir(tempDir));
    upgradeSettings.setLogsDir(PathInfo.ensureEndsAsDir(logsDir));
    upgradeSettings.setBackupsDir(PathInfo.ensureEndsAsDir(backupsDir));

    upgradeSettingsContext.setExtractedProperties(extractedProperties);
    upgradeSettingsContext.setOldProductVersion(oldProductVersion);
    upgradeSettingsContext.setExternalHubUsed(isExternalHubUsed);
    upgradeSettings.setExternalHubUrl(externalHubUrl);
    upgradeSettingsContext.setIsRestore(isRestore);

    setHubServiceIdsAndSecretsFromHubProperties(upgradeSettingsContext, hubProperties);

    return upgradeSettings;
  }

  /**
   * Prepares (copies) provided application backup into target data directory of new installation
   *
   * @param upgradeSettings settings of the wizard
   * @param preparedLocation directory containing application backup
   * @param type type of the upgrade source
   */
  @Override
  protected void prepareUpdateFromBackup(@NotNull UpgradeSettings upgradeSettings, @NotNull Path preparedLocation, UpgradeSource.Type type) throws UpgradeValidationException {
    // Errors here go to the dataDir field, because at this stage the backup is copied into the
    // chosen data directory.
    Path backupDir = findRootBackupDir(preparedLocation, "dataDir");

    Path oldConfDir = backupDir.resolve("conf");
    Path oldDataDir = resolveDataDirFromBackupDir(backupDir);

    Path installationDirectory = Paths.get(wizardBackendConfig.getInstallationDirectory());

    BundleEnvironment newBundleEnv = new BundleEnvironment(installationDirectory);
    Path newConfDir = newBundleEnv.getConfDir();
    Path newDataDir = Paths.get(upgradeSettings.getDataDir()).toAbsolutePath();

    // Free space is checked before anything is copied, so a full disk fails early without a
    // half-written conf dir.
    assertDiskSpaceForDirCopy(oldDataDir, newDataDir);
    // Conf is prepared before data; an error while copying data can therefore leave the new conf
    // already replaced.
    prepareConfDir(oldConfDir, newConfDir, upgradeSettings);
    prepareDataDir(oldDataDir, newDataDir);
  }
}
