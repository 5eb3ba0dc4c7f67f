/*
 * Validates a YouTrack upgrade source and turns it into UpgradeSettings, building on the generic
 * flow in BaseUpgradeHelper. The source is either an old installation directory or a backup
 * (archive or unpacked directory). Validation opens the YouTrack Exodus database through
 * ExodusExplorer and copies version, Hub credentials, installation type, network, directory and
 * license values into the caller's extractedProperties. That Properties object is the state shared
 * between steps: the hub and conf checks in validateBackupDir and the later settings extraction
 * and backup preparation read what validation wrote, so validation has to run first. Preparation
 * then copies the Hub configurator config, strips legacy per-service directory overrides from the
 * new conf directory and patches the launcher config.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.bundle.BundleInstallationType;
import com.jetbrains.bundle.hub_client.util.validation.ErrorInfo;
import com.jetbrains.installer.database.ExodusExplorer;
import com.jetbrains.installer.database.PersistedYouTrackProperty;
import com.jetbrains.installer.database.YouTrackInstallationType;
import com.jetbrains.installer.model.PathInfo;
import com.jetbrains.installer.model.blocks.UpgradeSettings;
import com.jetbrains.installer.model.blocks.UpgradeSettingsContext;
import com.jetbrains.installer.model.blocks.UpgradeSource;
import com.jetbrains.installer.model.blocks.UpgradeSource.Type;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.Version;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

import static com.jetbrains.installer.database.PersistedYouTrackProperty.BUNDLE_BASE_URL_PROPERTY_NAME;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.BUNDLE_INSTALLATION_TYPE;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.BUNDLE_LISTEN_ADDRESS_PROPERTY_NAME;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.BUNDLE_LISTEN_PORT_PROPERTY_NAME;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.DISABLE_INTERNAL_HUB;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.HUB_URL;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.LICENSE_KEY;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.LICENSE_USERNAME;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.SECRET_IN_HUB;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.SERVICE_ID_IN_HUB;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.SERVICE_YOUTRACK_BACKUPS_DIR;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.SERVICE_YOUTRACK_LOGS_DIR;
import static com.jetbrains.installer.database.PersistedYouTrackProperty.SERVICE_YOUTRACK_TEMP_DIR;
import static com.jetbrains.installer.model.blocks.UpgradeSource.Type.BACKUP_ARCHIVE;
import static com.jetbrains.installer.model.blocks.UpgradeSource.Type.OLD_INSTALL_DIR;
import static com.jetbrains.installer.validation.ValidationError.BACKUP_ARCHIVE_DOES_NOT_CONTAIN_YOUTRACK_DB;
import static com.jetbrains.installer.validation.ValidationError.BUNDLE_DATA_WITHOUT_CONFIG_WAS_FOUND_IN_BACKUP_ARCHIVE;
import static com.jetbrains.installer.validation.ValidationError.BUNDLE_DATA_WITHOUT_CONFIG_WAS_FOUND_IN_BACKUP_UNCOMPRESSED;
import static com.jetbrains.installer.validation.ValidationError.LOCATION_DOES_NOT_CONTAIN_YOUTRACK_DB;
import static com.jetbrains.service.util.ServiceProperties.BACKUPS_DIR_PROPERTY;
import static com.jetbrains.service.util.ServiceProperties.DATA_DIR_PROPERTY;
import static com.jetbrains.service.util.ServiceProperties.LOGS_DIR_PROPERTY;
import static com.jetbrains.service.util.ServiceProperties.TEMP_DIR_PROPERTY;

public class YouTrackUpgradeHelper extends BaseUpgradeHelper {
    /**
     * Lowest versions of the 6.0, 6.5 and 7.0 release lines, parsed once. Of these, the 7.0 bound
     * decides whether an in-place upgrade is read from the installation's config files instead of
     * from its database.
     */
    public static final Version YOUTRACK_6_0_LOWEST_VERSION = Version.parseVersion("6.0");
    public static final Version YOUTRACK_6_5_LOWEST_VERSION = Version.parseVersion("6.5");
    public static final Version YOUTRACK_7_0_LOWEST_VERSION = Version.parseVersion("7.0");
    private final Logger LOG = LoggerFactory.getLogger(getClass());
    /**
     * Name of the subfolder that holds the YouTrack database inside a data or backup directory. It
     * is also the service prefix for wizard-configured directory properties and the folder of the
     * launcher config and logs.
     */
    public static final String YOUTRACK_FOLDER_NAME = "youtrack";
    /**
     * Subfolder of a backup that holds the built-in Hub data, and the service prefix for Hub's
     * directory properties.
     */
    private static final String HUB_FOLDER_NAME = "hub";
    private static final String CONF_FOLDER_NAME = "conf";
    /**
     * Key under which checkYouTrackServiceDb records the old product version in
     * extractedProperties. extractSettingsFromDB reads it back to fill the old version and the
     * restore flag, so both methods must agree on this key.
     */
    private static final String RESULTED_BUNDLE_OLD_PRODUCT_FULL_VERSION_PROPERTY_NAME
            = "upgrade." + BundleProperty.PREVIOUSLY_STARTED_PRODUCT_VERSION.getName();

    /**
     * Prefixed logs, data, temp and backups directory keys for the youtrack and hub services. If
     * any of them is present in an old installation, that installation must be upgraded from a
     * backup. prepareConfDir also removes them from the new conf directory.
     */
    private static final Set<String> LEGACY_WIZARD_CONFIGURED_PROPERTIES;


    static {
        // Built once at class load from the shared helper's prefixing rule and wrapped
        // unmodifiable, so every instance reads the same fixed set.
        Set<String> tmpSet = new HashSet<>();
        tmpSet.add(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(YOUTRACK_FOLDER_NAME, LOGS_DIR_PROPERTY));
        tmpSet.add(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(YOUTRACK_FOLDER_NAME, DATA_DIR_PROPERTY));
        tmpSet.add(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(YOUTRACK_FOLDER_NAME, TEMP_DIR_PROPERTY));
        tmpSet.add(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(YOUTRACK_FOLDER_NAME, BACKUPS_DIR_PROPERTY));

        tmpSet.add(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(HUB_FOLDER_NAME, LOGS_DIR_PROPERTY));
        tmpSet.add(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(HUB_FOLDER_NAME, DATA_DIR_PROPERTY));
        tmpSet.add(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(HUB_FOLDER_NAME, TEMP_DIR_PROPERTY));
        tmpSet.add(PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(HUB_FOLDER_NAME, BACKUPS_DIR_PROPERTY));

        LEGACY_WIZARD_CONFIGURED_PROPERTIES = Collections.unmodifiableSet(tmpSet);
    }

    /**
     * Every database read in this class goes through this injected explorer. The validation and
     * extraction methods therefore only work after Spring has wired the bean.
     */
    @Autowired
    private ExodusExplorer exodusExplorer;

    /**
     * Finds the old data directory and then validates the database in it. By default the data
     * directory comes from the installation's configs. A wizard-configured youtrack data dir
     * overrides it, resolved against the application data root. The special-installation rejection
     * comes last, so database errors are reported first. When it does throw, extractedProperties
     * has already been filled.
     */
    @Override
    protected void validateOldInstallationDir(@NotNull Path installationDir, @NotNull Properties extractedProperties,
                                              @NotNull String property, @NotNull Path sourceLocation)
            throws UpgradeValidationException {
        final BundleEnvironment bundleEnv = new BundleEnvironment(sourceLocation);
        Path dataDir = resolveDirFromInstallation(bundleEnv, BundleProperty.DATA_DIR, property);
        Properties oldWizardConfiguredProperties = getWizardConfiguredProperties(bundleEnv, property);
        // A null result means the old installation has no wizard-configured properties, so the
        // directory resolved from the installation stands and the special-installation check
        // returns false.
        if (oldWizardConfiguredProperties != null) {
            String youTrackDataDirValue = PropertiesBasedConfigurationHelper.getHelper()
                    .getServiceProperty(oldWizardConfiguredProperties, YOUTRACK_FOLDER_NAME, DATA_DIR_PROPERTY);
            if (youTrackDataDirValue != null) {
                final Path youTrackDataCustomizedPath;
                // A malformed configured path is reported as an invalid data directory. The error
                // carries the product name, the raw value and the parser message for display.
                try {
                    youTrackDataCustomizedPath = Paths.get(youTrackDataDirValue);
                } catch (InvalidPathException e) {
                    final Map<String, String> parameters = new HashMap<>();
                    parameters.put("product", wizardBackendConfig.getProductName());
                    parameters.put("dir", youTrackDataDirValue);
                    parameters.put("error", e.getMessage());

                    throw new UpgradeValidationException(ValidationError.BUNDLE_DATA_DIRECTORY_IS_INVALID
                            .toErrorInfo(parameters, "Path is invalid: " + e.getMessage(), property));
                }
                // The customized value may be relative; it is turned into a bundle path using the
                // application data root as the base.
                dataDir = toAbsoluteBundlePath(youTrackDataCustomizedPath, bundleEnv.getApplicationDataRootDirectory());
            }
        }
        // The non-empty check runs before any database access, so an empty or missing data
        // directory is reported as such and not as a missing database.
        checkDataDirResolvedFromOldInstallationIsNotEmpty(dataDir, property, sourceLocation);
        checkYouTrackDatabaseLocation(dataDir, extractedProperties, property, OLD_INSTALL_DIR);

        // Any legacy per-service directory key in the old wizard config makes the in-place path
        // unusable; the user is told to pick a backup instead.
        if (isSpecialInstallation(oldWizardConfiguredProperties)) {
            throw new UpgradeValidationException(ValidationError.BUNDLE_USE_BACKUP_AS_AN_UPGRADE_SOURCE_INSTEAD_OF_OLD_INSTALLATION_DIR
                    .toErrorInfo(property));
        }
    }

    /**
     * Reads the old database's settings into extractedProperties after the version checks pass.
     * The new version must parse, and checkVersions must accept the old/new pair. Hub service id
     * and secret are mandatory. A Hub URL is mandatory only when the internal Hub is disabled. The
     * remaining values are optional. Any failure throws UpgradeValidationException and leaves
     * whatever was already written in place.
     */
    private void checkYouTrackServiceDb(@NotNull Path youTrackServiceDataBaseLocation,
                                        @NotNull Version oldProductVersion, @NotNull Properties extractedProperties,
                                        @NotNull String property)
            throws UpgradeValidationException {
        String productFullVersion = wizardBackendConfig.getProductFullVersion();
        Version newProductVersion = Version.parseVersion(productFullVersion);
        if (newProductVersion == null) {
            throw new UpgradeValidationException(ValidationError.CANNOT_UPGRADE_VERSION_NOT_SUPPORTED.toErrorInfo(
                    Collections.singletonMap("version", productFullVersion),
                    String.format("Upgrade to version %s has not been supported", productFullVersion),
                    property));
        }

        String oldVersionString = oldProductVersion.toString();
        String newVersionString = newProductVersion.toString();
        // Written before checkVersions, so the old version stays in extractedProperties even when
        // the version pair is rejected.
        extractedProperties.setProperty(RESULTED_BUNDLE_OLD_PRODUCT_FULL_VERSION_PROPERTY_NAME, oldVersionString);
        checkVersions(newVersionString, oldVersionString, property);

        // When the type cannot be read, no installation type is stored. validateConfFromBackupDir
        // then treats the source as non-bundle and does not insist on conf files.
        YouTrackInstallationType oldInstallationType = exodusExplorer.getYouTrackInstallationType(youTrackServiceDataBaseLocation);
        if (oldInstallationType != null) {
            extractedProperties.setProperty(BUNDLE_INSTALLATION_TYPE.getBundlePropName(), oldInstallationType.name());
        }

        String youTrackServiceIdInHub = exodusExplorer.readStringSimpleProperty(youTrackServiceDataBaseLocation, SERVICE_ID_IN_HUB);
        String youTrackServiceSecretInHub = exodusExplorer.readStringSimpleProperty(youTrackServiceDataBaseLocation, SECRET_IN_HUB);
        // Both values are required. If both are missing, the message names the service id, because
        // that is tested first.
        if (youTrackServiceIdInHub == null || youTrackServiceSecretInHub == null) {
            throw new UpgradeValidationException(ValidationError.CANNOT_UPGRADE_HUB_PARAMETERS_NOT_FOUND
                    .toErrorInfo(youTrackServiceIdInHub == null ? "serviceId not found" : "secret not found", property));
        }

        extractedProperties.setProperty(SERVICE_ID_IN_HUB.getBundlePropName(), youTrackServiceIdInHub);
        extractedProperties.setProperty(SECRET_IN_HUB.getBundlePropName(), youTrackServiceSecretInHub);

        Boolean disableInternalHub = exodusExplorer.readBooleanSimpleProperty(youTrackServiceDataBaseLocation, DISABLE_INTERNAL_HUB);
        // Boolean.TRUE.equals treats a missing value (null) as not disabled. For example, a
        // database with no such property takes the else branch and stores "false".
        if (Boolean.TRUE.equals(disableInternalHub)) { //internal hub is disabled
            String hubUrl = exodusExplorer.readStringSimpleProperty(youTrackServiceDataBaseLocation, HUB_URL);
            if (hubUrl == null) {
                throw new UpgradeValidationException(ValidationError.CANNOT_UPGRADE_HUB_URL_NOT_FOUND.toErrorInfo(property));
            }
            extractedProperties.setProperty(HUB_URL.getBundlePropName(), hubUrl);
            extractedProperties.setProperty(DISABLE_INTERNAL_HUB.getBundlePropName(), Boolean.TRUE.toString());
        } else {
            extractedProperties.setProperty(DISABLE_INTERNAL_HUB.getBundlePropName(), Boolean.FALSE.toString());
        }

        // addProperty writes only values that exist in the database. An absent base URL therefore
        // stays absent and later falls back to the defaults in extractSettingsFromDB.
        addProperty(extractedProperties, BUNDLE_BASE_URL_PROPERTY_NAME, youTrackServiceDataBaseLocation);
        addProperty(extractedProperties, BUNDLE_LISTEN_PORT_PROPERTY_NAME, youTrackServiceDataBaseLocation);
        addProperty(extractedProperties, BUNDLE_LISTEN_ADDRESS_PROPERTY_NAME, youTrackServiceDataBaseLocation);
        addProperty(extractedProperties, SERVICE_YOUTRACK_TEMP_DIR, youTrackServiceDataBaseLocation);
        addProperty(extractedProperties, SERVICE_YOUTRACK_LOGS_DIR, youTrackServiceDataBaseLocation);
        addProperty(extractedProperties, SERVICE_YOUTRACK_BACKUPS_DIR, youTrackServiceDataBaseLocation);

        addProperty(extractedProperties, LICENSE_USERNAME, youTrackServiceDataBaseLocation);
        addProperty(extractedProperties, LICENSE_KEY, youTrackServiceDataBaseLocation);
    }

    /**
     * The steps run in a fixed order. First comes a database check on the youtrack subfolder, or
     * on the location itself if there is none, then a read/write permission check.
     * checkYouTrackDatabaseLocation then fills extractedProperties. The conf and Hub checks come
     * last because they read the installation type, disable flag and Hub URL written by that step.
     */
    @Override
    protected void validateBackupDir(@NotNull Path location, @NotNull Properties extractedProperties,
                                     @NotNull String property, @NotNull Type type)
            throws UpgradeValidationException {
        Path youTrackSubfolder = location.resolve(YOUTRACK_FOLDER_NAME);
        Path databaseDir = location;
        if (Files.exists(youTrackSubfolder)) {
            databaseDir = youTrackSubfolder;
        }
        checkIfValidExodusDB(databaseDir, property, type);
        checkReadWritePermissions(location, property);
        checkYouTrackDatabaseLocation(location, extractedProperties, property, type);
        validateConfFromBackupDir(property, location, extractedProperties, type);
        checkIfBuiltInHubDatabaseExists(location, extractedProperties, property, type);
    }

    /**
     * Requires the backup to contain a hub directory unless the old product used an external Hub.
     * An external Hub needs both the disable flag set to "true" and a stored Hub URL. For example,
     * disable=true with a URL passes without a hub folder, while disable=false or a missing URL
     * throws.
     */
    private void checkIfBuiltInHubDatabaseExists(@NotNull Path location, @NotNull Properties extractedProperties, @NotNull String property, @NotNull Type type) throws UpgradeValidationException {
        // Check if there is hub folder in youtrack backup
        boolean oldProductUsesExternalHub = Boolean.valueOf(extractedProperties.getProperty(DISABLE_INTERNAL_HUB.getBundlePropName()))
                && extractedProperties.getProperty(HUB_URL.getBundlePropName()) != null;
        if (!Files.isDirectory(location.resolve(HUB_FOLDER_NAME)) && !oldProductUsesExternalHub) {
            final ErrorInfo errorInfo;
            // Only the wording differs between archive and directory sources. The archive text
            // repeats the product name, so it is formatted with two arguments.
            if (type == BACKUP_ARCHIVE) {
                errorInfo = ValidationError.NO_HUB_FOLDER_WAS_FOUND_IN_BACKUP_ARCHIVE
                        .toErrorInfo(Collections.singletonMap("product", wizardBackendConfig.getProductName()),
                                String.format("The selected archive contains a valid %s database, but does not contain data of built-in Hub. " +
                                        "Please select an existing installation directory or a valid %s backup that contains Hub database.",
                                        wizardBackendConfig.getProductName(), wizardBackendConfig.getProductName()),
                                property);
            } else {
                errorInfo = ValidationError.NO_HUB_FOLDER_WAS_FOUND_IN_BACKUP_UNCOMPRESSED
                        .toErrorInfo(Collections.singletonMap("product", wizardBackendConfig.getProductName()),
                                String.format("The selected directory contains a valid %s database, but does not contain data of built-in Hub. " +
                                        "Please select an existing installation directory or a directory containing backup with Hub database",
                                        wizardBackendConfig.getProductName()),
                                property);
            }

            throw new UpgradeValidationException(errorInfo);
        }
    }

    /**
     * Missing conf files are fatal only for bundle installations. If the conf directory yields no
     * bundle properties and the stored installation type is not BUNDLE (compared ignoring case,
     * and including null), the method returns quietly. When conf properties do load, they are not
     * examined further here.
     */
    private void validateConfFromBackupDir(@NotNull String property, Path backupDir,
                                           @NotNull Properties extractedProperties, @NotNull Type type) throws UpgradeValidationException {
        Path confDir = backupDir.resolve(CONF_FOLDER_NAME);
        Properties bundlePropertiesFromConf = loadBundlePropertiesFromConfDir(confDir, property);
        if (bundlePropertiesFromConf == null) {
            String installationType = extractedProperties.getProperty(BUNDLE_INSTALLATION_TYPE.getBundlePropName());
            if (!YouTrackInstallationType.BUNDLE.name().equalsIgnoreCase(installationType)) {
                return;
            }

            final ErrorInfo errorInfo;
            if (type == BACKUP_ARCHIVE) {
                errorInfo = BUNDLE_DATA_WITHOUT_CONFIG_WAS_FOUND_IN_BACKUP_ARCHIVE
                        .toErrorInfo(Collections.singletonMap("product", wizardBackendConfig.getProductName()),
                                String.format("The selected archive contains a valid %s database, but does not contain the expected configuration files. " +
                                        "Please select an existing installation directory or a valid %s backup.",
                                        wizardBackendConfig.getProductName(), wizardBackendConfig.getProductName()),
                                property);
            } else {
                errorInfo = BUNDLE_DATA_WITHOUT_CONFIG_WAS_FOUND_IN_BACKUP_UNCOMPRESSED
                        .toErrorInfo(Collections.singletonMap("product", wizardBackendConfig.getProductName()),
                                String.format("The selected directory contains a valid %s database, but does not contain the expected configuration files. " +
                                        "Please select an existing installation directory or a directory containing backup.",
                                        wizardBackendConfig.getProductName()),
                                property);
            }

            throw new UpgradeValidationException(errorInfo);
        }
    }

    /**
     * The base-class path check applies only when the upgrade reads the old installation's config
     * files. Database-driven upgrades of an old directory skip it.
     */
    @Override
    protected void checkOldInstallationDirPath(@NotNull Path sourceLocation, @NotNull String property,
                                               @NotNull UpgradeSource.Type type) throws UpgradeValidationException {
        if (extractFromOldInstallationConfigsRequired(sourceLocation)) {
            super.checkOldInstallationDirPath(sourceLocation, property, type);
        }
    }

    /**
     * Uses one of two sources. For an in-place upgrade of a 7.0+ bundle, settings come from the
     * old bundle, upgrade and Hub property files. Otherwise they come from the database values
     * that validation stored in extractedProperties. Each directory falls back to the wizard
     * defaults when the old configs give no usable value.
     */
    @Override
    protected UpgradeSettings extractSettingsFromOldInstallation(@NotNull Path location, @NotNull Properties extractedProperties)
            throws UpgradeValidationException {
        if (extractFromOldInstallationConfigsRequired(location)) {
            final UpgradeSettings upgradeSettings = new UpgradeSettings();
            final UpgradeSettingsContext upgradeSettingsContext = new UpgradeSettingsContext();
            upgradeSettings.setContext(upgradeSettingsContext);
            final BundleEnvironment bundleEnv = new BundleEnvironment(location);
            String property = "sourceLocation";
            final Properties bundleProperties = loadBundlePropertiesFromInstallationDir(bundleEnv, property);
            Properties bundleUpgradeProperties = loadUpgradePropertiesFromInstallationDir(bundleEnv, property);
            Properties hubProperties = loadHubPropertiesFromInstallationDir(bundleEnv, property);

            String oldProductVersion = getOldProductVersionFromConfigs(bundleUpgradeProperties, bundleProperties);
            // A restore is an "upgrade" to the same full version. For example, old 7.0.100 and new
            // 7.0.100 give true, while old 6.5.1 gives false.
            boolean isRestore = Objects.equals(wizardBackendConfig.getProductFullVersion(), oldProductVersion);
            String oldListenPort = bundleProperties.getProperty(BundleProperty.LISTEN_PORT.getName());
            // For Docker installations the old listen port, listen address and HTTP-redirect
            // settings are dropped. extractConnectorSettings then receives null for them instead
            // of the old values.
            if (wizardBackendConfig.getInstallationType() == BundleInstallationType.DOCKER) oldListenPort = null;
            String oldListenAddress = bundleProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getName());
            if (wizardBackendConfig.getInstallationType() == BundleInstallationType.DOCKER) oldListenAddress = null;
            String oldNonSecureRedirectListenPort = bundleProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName());
            if (wizardBackendConfig.getInstallationType() == BundleInstallationType.DOCKER) oldNonSecureRedirectListenPort = null;
            String oldRedirectionFromHttpFlag = bundleProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getName());
            if (wizardBackendConfig.getInstallationType() == BundleInstallationType.DOCKER) oldRedirectionFromHttpFlag = null;


            String suitableOldDataDir = getSuitableDirFromUpgradeSourceConfigs(bundleProperties, BundleProperty.DATA_DIR);
            String dataDir = getFromDefaultsIfNull(suitableOldDataDir, BundleProperty.DATA_DIR.getName());

            String suitableOldLogsDir = getSuitableDirFromUpgradeSourceConfigs(bundleProperties, BundleProperty.LOGS_DIR);
            String logsDir = getFromDefaultsIfNull(suitableOldLogsDir, BundleProperty.LOGS_DIR.getName());

            String suitableOldTempDir = getSuitableDirFromUpgradeSourceConfigs(bundleProperties, BundleProperty.TEMP_DIR);
            String tempDir = getFromDefaultsIfNull(suitableOldTempDir, BundleProperty.TEMP_DIR.getName());

            String suitableOldBackupsDir = getSuitableDirFromUpgradeSourceConfigs(bundleProperties, BundleProperty.BACKUPS_DIR);
            String backupsDir = getFromDefaultsIfNull(suitableOldBackupsDir, BundleProperty.BACKUPS_DIR.getName());

            String baseUrl = bundleProperties.getProperty(BundleProperty.BASE_URL.getName());
            baseUrl = getFromDefaultsIfNull(baseUrl, BundleProperty.BASE_URL.getName());

            // A disabled built-in hub service means an external Hub was in use; only then is the
            // stored Hub URL read.
            boolean isExternalHubUsed = !PropertiesBasedConfigurationHelper.getHelper().isServiceEnabled(bundleProperties, "hub");
            String externalHubUrl = (isExternalHubUsed)
                    ? bundleProperties.getProperty(BundleProperty.HUB_URL.getName())
                    : null;

            final String secureMode = bundleProperties.getProperty(BundleProperty.SECURE_MODE.getName());
            extractConnectorSettings(upgradeSettings, oldListenAddress, oldListenPort, oldRedirectionFromHttpFlag,
                    oldNonSecureRedirectListenPort, secureMode);
            // This step must follow extractConnectorSettings, because it passes in the secure mode
            // that call has just resolved into the settings.
            extractKeystoreInfo(upgradeSettings, bundleProperties, upgradeSettings.getServerConnectorModeSettings().getSecureMode(),
                    bundleEnv.getConfDir(), upgradeSettingsContext);

            upgradeSettings.setBaseUrl(baseUrl);
            upgradeSettings.setDataDir(PathInfo.ensureEndsAsDir(dataDir));
            upgradeSettings.setTempDir(PathInfo.ensureEndsAsDir(tempDir));
            upgradeSettings.setLogsDir(PathInfo.ensureEndsAsDir(logsDir));
            upgradeSettings.setBackupsDir(PathInfo.ensureEndsAsDir(backupsDir));
            upgradeSettingsContext.setExternalHubUsed(isExternalHubUsed);
            upgradeSettings.setExternalHubUrl(externalHubUrl);
            upgradeSettingsContext.setExtractedProperties(extractedProperties);
            upgradeSettingsContext.setOldProductVersion(oldProductVersion);
            upgradeSettingsContext.setIsRestore(isRestore);
            setHubServiceIdsAndSecretsFromHubProperties(upgradeSettingsContext, hubProperties);

            return upgradeSettings;
        } else {
            // This path needs extractedProperties already filled by validateOldInstallationDir;
            // without it, every value falls back to defaults or null.
            return extractSettingsFromDB(location, extractedProperties, OLD_INSTALL_DIR);
        }
    }

    /**
     * Returns true when the wizard-configured properties contain at least one legacy directory
     * key. For example, a file holding only a youtrack-prefixed logs dir key gives true. A null
     * file or one without those keys gives false.
     */
    private boolean isSpecialInstallation(Properties wizardConfiguredProperties) {
        if (wizardConfiguredProperties == null) {
            return false;
        }

        // The keys are copied into a private set so that retainAll can shrink it to the
        // intersection without touching the Properties object.
        HashSet<String> propertyKeys = new HashSet<>(wizardConfiguredProperties.stringPropertyNames());
        propertyKeys.retainAll(LEGACY_WIZARD_CONFIGURED_PROPERTIES); //retain only specified properties
        return !propertyKeys.isEmpty();
    }

    @Override
    protected UpgradeSettings extractSettingsFromBackup(@NotNull Path location, @NotNull Properties extractedProperties,
                                                        Type type) throws UpgradeValidationException {
        return extractSettingsFromDB(location, extractedProperties, type);
    }

    /**
     * Builds settings from the properties stored during validation plus the source's conf
     * directory, if that has bundle properties. The base URL, listen address and listen port come
     * from the database values. The HTTP-redirect flag, redirect port and secure mode come only
     * from conf. The Hub credentials map gets one entry from the hub_config keys; HashMap accepts
     * null there if those keys are absent.
     */
    private UpgradeSettings extractSettingsFromDB(@NotNull Path location, @NotNull Properties extractedProperties,
                                                  @NotNull Type sourceType) throws UpgradeValidationException {
        final String property = "sourceLocation";
        UpgradeSettings upgradeSettings = new UpgradeSettings();
        final UpgradeSettingsContext upgradeSettingsContext = new UpgradeSettingsContext();
        upgradeSettings.setContext(upgradeSettingsContext);
        String baseUrl = extractedProperties.getProperty(BUNDLE_BASE_URL_PROPERTY_NAME.getBundlePropName());
        String listenPort = extractedProperties.getProperty(BUNDLE_LISTEN_PORT_PROPERTY_NAME.getBundlePropName());
        String listenAddress = extractedProperties.getProperty(BUNDLE_LISTEN_ADDRESS_PROPERTY_NAME.getBundlePropName());
        final String oldProductVersion = extractedProperties.getProperty(RESULTED_BUNDLE_OLD_PRODUCT_FULL_VERSION_PROPERTY_NAME);
        boolean isRestore = Objects.equals(wizardBackendConfig.getProductFullVersion(), oldProductVersion);

        baseUrl = getFromDefaultsIfNull(baseUrl, BundleProperty.BASE_URL.getName());

        upgradeSettings.setBaseUrl(baseUrl);

        // Boolean.valueOf gives false for a missing or non-"true" value, so an absent disable
        // property means the built-in Hub is used and the URL stays null.
        boolean isExternalHubUsed = Boolean.valueOf(extractedProperties.getProperty(BundleProperty.constructDisableServiceProperty("hub")));
        String externalHubUrl = (isExternalHubUsed) ? extractedProperties.getProperty(HUB_URL.getBundlePropName()) : null;

        final Path confDir = getConfDirectory(location, sourceType);
        // May be null when the source has no usable conf directory. The code below handles that
        // for the redirect settings, secure mode and getSuitableDir.
        Properties bundleProperties = loadBundlePropertiesFromConfDir(confDir, property);

        // No database value is passed for the data directory. Without conf properties it therefore
        // always falls back to the default data dir.
        String suitableOldDataDir = getSuitableDir(bundleProperties, BundleProperty.DATA_DIR, null);
        String dataDir = getFromDefaultsIfNull(suitableOldDataDir, BundleProperty.DATA_DIR.getName());

        String suitableOldTempDir = getSuitableDir(bundleProperties, BundleProperty.TEMP_DIR,
                extractedProperties.getProperty(SERVICE_YOUTRACK_TEMP_DIR.getBundlePropName()));
        String tempDir = getFromDefaultsIfNull(suitableOldTempDir, BundleProperty.TEMP_DIR.getName());

        String suitableOldLogsDir = getSuitableDir(bundleProperties, BundleProperty.LOGS_DIR,
                extractedProperties.getProperty(SERVICE_YOUTRACK_LOGS_DIR.getBundlePropName()));
        String logsDir = getFromDefaultsIfNull(suitableOldLogsDir, BundleProperty.LOGS_DIR.getName());

        String suitableOldBackupsDir = getSuitableDir(bundleProperties, BundleProperty.BACKUPS_DIR,
                extractedProperties.getProperty(SERVICE_YOUTRACK_BACKUPS_DIR.getBundlePropName()));
        String backupsDir = getFromDefaultsIfNull(suitableOldBackupsDir, BundleProperty.BACKUPS_DIR.getName());

        String redirectionFromHttpFlag = (bundleProperties != null)
                ? bundleProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_FLAG.getName())
                : null;
        String nonSecureRedirectListenPort = (bundleProperties != null)
                ? bundleProperties.getProperty(BundleProperty.TLS_REDIRECT_FROM_HTTP_LISTEN_PORT.getName())
                : null;
        final String secureMode = (bundleProperties != null)
                ? bundleProperties.getProperty(BundleProperty.SECURE_MODE.getName())
                : null;
        extractConnectorSettings(upgradeSettings, listenAddress, listenPort, redirectionFromHttpFlag,
                nonSecureRedirectListenPort, secureMode);
        extractKeystoreInfo(upgradeSettings, bundleProperties, upgradeSettings.getServerConnectorModeSettings().getSecureMode(),
                confDir, upgradeSettingsContext);

        upgradeSettings.setDataDir(PathInfo.ensureEndsAsDir(dataDir));
        upgradeSettings.setTempDir(PathInfo.ensureEndsAsDir(tempDir));
        upgradeSettings.setLogsDir(PathInfo.ensureEndsAsDir(logsDir));
        upgradeSettings.setBackupsDir(PathInfo.ensureEndsAsDir(backupsDir));
        upgradeSettingsContext.setExternalHubUsed(isExternalHubUsed);
        upgradeSettings.setExternalHubUrl(externalHubUrl);
        upgradeSettingsContext.setExtractedProperties(extractedProperties);
        upgradeSettingsContext.setOldProductVersion(oldProductVersion);
        upgradeSettingsContext.setIsRestore(isRestore);

        Map<String, String> hubServiceIdToSecretMap = new HashMap<>();
        hubServiceIdToSecretMap.put(extractedProperties.getProperty("hub_config.youtrack.service.id"),
                extractedProperties.getProperty("hub_config.youtrack.service.secret"));
        upgradeSettingsContext.setHubServiceIdsWithSecrets(hubServiceIdToSecretMap);

        return upgradeSettings;
    }

    /**
     * Backup sources keep their configs in a conf subfolder; an old installation directory uses
     * its bundle layout. Any other type is rejected.
     */
    private Path getConfDirectory(@NotNull Path location, @NotNull Type upgradeSourceType) throws UpgradeValidationException {
        if (upgradeSourceType.isBackup()) {
            return location.resolve(CONF_FOLDER_NAME);
        } else if (upgradeSourceType == OLD_INSTALL_DIR) {
            final BundleEnvironment bundleEnv = new BundleEnvironment(location);
            return bundleEnv.getConfDir();
        }
        throw new UpgradeValidationException(ValidationError.UNSUPPORTED_UPGRADE_TYPE.toErrorInfo("type"));
    }

    /**
     * Chooses a reusable old directory, preferring conf over the database. A conf value ending in
     * an "internal" element is replaced by its parent, for example /data/internal becomes /data.
     * Without conf, a database value is used if it passes the reuse check, and a trailing youtrack
     * element is dropped: /var/yt/logs/youtrack becomes /var/yt/logs. Path.endsWith compares whole
     * elements, so /data/myinternal is kept as it is.
     */
    @Nullable
    private String getSuitableDir(@Nullable Properties bundleProperties, @NotNull BundleProperty bundleProperty,
                                  @Nullable String valueFromDB) {
        String suitableDirFromOldConfigs = null;
        if (bundleProperties != null) {
            suitableDirFromOldConfigs = getSuitableDirFromUpgradeSourceConfigs(bundleProperties, bundleProperty);
            if (suitableDirFromOldConfigs != null) {
                Path path = Paths.get(suitableDirFromOldConfigs);
                if (path.endsWith("internal")) {
                    suitableDirFromOldConfigs = path.getParent().toString();
                }
            }
        } else {
            if (valueFromDB != null && checkIfDirResolvedFromUpgradeSourceIsReusable(valueFromDB)) {
                suitableDirFromOldConfigs = valueFromDB;
            }
            if (suitableDirFromOldConfigs != null) {
                Path path = Paths.get(suitableDirFromOldConfigs);
                if (path.endsWith(YOUTRACK_FOLDER_NAME)) {
                    suitableDirFromOldConfigs = path.getParent().toString();
                }
            }
        }
        return suitableDirFromOldConfigs;
    }

    /**
     * True only when all of the following hold. The source is exactly the directory being
     * installed into, and the previous version parses and is at least 7.0. The bundle config file
     * exists, and the wizard detected an upgrade. For example, a previous version of 6.5.2 or an
     * unparseable one gives false, which selects the database path.
     */
    private boolean extractFromOldInstallationConfigsRequired(Path sourceLocation) {
        final Path bundleHome = Paths.get(wizardBackendConfig.getInstallationDirectory());
        if (bundleHome.equals(sourceLocation)) {
            Version previousVersion = Version.parseVersion(wizardBackendConfig.getProductPreviousFullVersion());
            if (previousVersion != null && previousVersion.isGreaterOrEqual(YOUTRACK_7_0_LOWEST_VERSION)) {
                BundleEnvironment bundleEnv = new BundleEnvironment(bundleHome);
                boolean configsFound = Files.exists(bundleEnv.getBundleConfig());
                return wizardBackendConfig.isUpgradeDetected() && configsFound;
            }
        }
        return false;
    }

    /**
     * Prefers the youtrack subfolder when it exists. After the database check, the stored full
     * version must parse, otherwise the version is reported as not recognized. Only then are the
     * service properties read.
     */
    private void checkYouTrackDatabaseLocation(@NotNull Path databaseLocation, @NotNull Properties extractedProperties,
                                               @NotNull String property, @NotNull Type type)
            throws UpgradeValidationException {
        boolean youTrackFolderExistsInLocation = Files.exists(databaseLocation.resolve(YOUTRACK_FOLDER_NAME));
        Path youTrackServiceDataBaseLocation = (youTrackFolderExistsInLocation)
                ? databaseLocation.resolve(YOUTRACK_FOLDER_NAME) : databaseLocation;

        checkIfValidExodusDB(youTrackServiceDataBaseLocation, property, type);

        String oldProductVersionString = exodusExplorer.getYouTrackFullVersion(youTrackServiceDataBaseLocation);
        Version oldProductVersion = Version.parseVersion(oldProductVersionString);
        if (oldProductVersion == null) {
            throw new UpgradeValidationException(ValidationError.CANNOT_UPGRADE_VERSION_NOT_RECOGNIZED
                    .toErrorInfo("Old version of product is not recognized: " + oldProductVersionString, property));
        }

        checkYouTrackServiceDb(youTrackServiceDataBaseLocation, oldProductVersion, extractedProperties, property);
    }

    /**
     * Some properties are stored as blobs and need the blob reader; a null from either reader
     * leaves the key unset.
     */
    private void addProperty(@NotNull Properties properties, @NotNull PersistedYouTrackProperty property, @NotNull Path dbLocation) {
        String value = (property.isStoredInBlob())
                ? exodusExplorer.readStringBlobProperty(dbLocation, property)
                : exodusExplorer.readStringSimpleProperty(dbLocation, property);
        if (value != null) {
            properties.setProperty(property.getBundlePropName(), value);
        }
    }

    /**
     * Copies the Hub configurator config from a backup's conf folder to its target, overwriting
     * any existing file and creating the target's parent directories. It does nothing when either
     * name is null or the source is not a regular file. An I/O failure becomes a location
     * processing error.
     */
    private void copyHubConfiguratorConfigFile(@NotNull Path confDirFromBackup,
                                               @Nullable String hubConfigSourceName,
                                               @Nullable String hubConfigTargetName,
                                               @NotNull String property)
            throws UpgradeValidationException {
        if (hubConfigTargetName == null || hubConfigSourceName == null) {
            return;
        }
        try {
            final Path sourcePath = confDirFromBackup.resolve(hubConfigSourceName);
            if (Files.exists(sourcePath) && Files.isRegularFile(sourcePath)) {
                final Path targetPath = Paths.get(hubConfigTargetName);
                Files.createDirectories(targetPath.getParent());
                Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                LOG.info("Config file was copied: {} ==> {}", sourcePath, targetPath);
            } else {
                LOG.debug("Config file not found: {}", sourcePath);
            }
        } catch (IOException e) {
            String message = "Cannot copy hub config from conf/ folder: " + e.getMessage();
            throw new UpgradeValidationException(ValidationError.UPGRADE_LOCATION_PROCESSING_ERROR
                    .toErrorInfo(Collections.singletonMap("error", message), message, property));
        }
    }

    /**
     * Makes two checks in order: the directory must be an Exodus database, and it must open. For
     * archives the first error leaves out the path, because it points inside the unpacked archive.
     * The second error covers a database held by another running instance.
     */
    private void checkIfValidExodusDB(@NotNull Path databaseDir, @NotNull String property, @NotNull Type type)
            throws UpgradeValidationException {
        if (!exodusExplorer.isExodusDatabase(databaseDir)) {
            final ErrorInfo errorInfo;
            if (type == BACKUP_ARCHIVE) {
                String errorMessage = "YouTrack database not found in specified archive";
                errorInfo = BACKUP_ARCHIVE_DOES_NOT_CONTAIN_YOUTRACK_DB.toErrorInfo(errorMessage, property);
            } else {
                String errorMessage = "YouTrack database not found in " + databaseDir;
                errorInfo = LOCATION_DOES_NOT_CONTAIN_YOUTRACK_DB
                        .toErrorInfo(Collections.singletonMap("path", databaseDir.toString()), errorMessage, property);
            }
            throw new UpgradeValidationException(errorInfo);
        }
        if (!exodusExplorer.canBeOpened(databaseDir)) {
            String errorMessage = "Can not open database at " + databaseDir.toString() +
                    ". May be it's locked by another running YouTrack instance?";
            throw new UpgradeValidationException(ValidationError.CANNOT_OPEN_YOUTRACK_DB
                    .toErrorInfo(Collections.singletonMap("path", databaseDir.toString()), errorMessage, property));
        }
    }

    /**
     * After the base preparation, all legacy per-service directory keys are removed from the new
     * wizard-configured properties and the file is saved. A later isSpecialInstallation check on
     * this conf therefore returns false. The launcher config is then pointed at the youtrack
     * folder under the chosen logs directory.
     */
    @Override
    protected void prepareConfDir(@NotNull Path oldConfDir, @NotNull Path newConfDir,
                                  @NotNull UpgradeSettings upgradeSettings) throws UpgradeValidationException {
        super.prepareConfDir(oldConfDir, newConfDir, upgradeSettings);
        Path wizardConfiguredPropertiesPath = getWizardConfiguredPropertiesPath(newConfDir);
        // The "dataDir" argument only names the field that any error from reading this file is
        // reported against.
        Properties wizardConfiguredProperties = getWizardConfiguredProperties(wizardConfiguredPropertiesPath, "dataDir");
        if (wizardConfiguredProperties != null) {
            for (String legacyProperty : LEGACY_WIZARD_CONFIGURED_PROPERTIES) {
                wizardConfiguredProperties.remove(legacyProperty);
            }
            ConfiguratorUtils.savePropertiesFile(wizardConfiguredPropertiesPath.toFile(), wizardConfiguredProperties);
        }
        patchLauncherConfig(newConfDir.resolve(YOUTRACK_FOLDER_NAME).resolve("youtrack.launch.config"),
                Paths.get(upgradeSettings.getLogsDir()).resolve(YOUTRACK_FOLDER_NAME));
    }

    /**
     * Unlike validateBackupDir, this requires the database in the youtrack subfolder with no
     * fallback to the location itself. Disk space is checked only when the data must move, that is
     * when the prepared location differs from the new data directory. Conf handling happens before
     * prepareDataDir.
     */
    @Override
    protected void prepareUpdateFromBackup(@NotNull UpgradeSettings upgradeSettings, @NotNull Path preparedLocation,
                                           @NotNull Type type) throws UpgradeValidationException {
        Path confSubfolder = preparedLocation.resolve(CONF_FOLDER_NAME);
        Path youTrackSubfolder = preparedLocation.resolve(YOUTRACK_FOLDER_NAME);
        boolean confExists = Files.exists(confSubfolder);

        checkIfValidExodusDB(youTrackSubfolder, "dataDir", type);

        Path newDataDir = Paths.get(upgradeSettings.getDataDir());
        if (!preparedLocation.equals(newDataDir)) {
            assertDiskSpaceForDirCopy(preparedLocation, newDataDir);
        }

        if (confExists) {
            String hubConfiguratorConfigFileInBackup = wizardBackendConfig.getHubConfiguratorConfigFileInBackup();
            String hubConfiguratorConfigFile = wizardBackendConfig.getHubConfiguratorConfigFile();
            copyHubConfiguratorConfigFile(confSubfolder, hubConfiguratorConfigFileInBackup, hubConfiguratorConfigFile, "dataDir");

            // Only backups of bundle installations bring their own conf into the new installation;
            // other types keep the freshly generated conf.
            if (YouTrackInstallationType.BUNDLE.name().equals(upgradeSettings.getContext().getExtractedProperties()
                    .getProperty(BUNDLE_INSTALLATION_TYPE.getBundlePropName()))) {
                // Application-specific configs are moved to the new conf dir only when upgrading from a bundle installation
                final Path installationDirectory = Paths.get(wizardBackendConfig.getInstallationDirectory());
                BundleEnvironment newBundleEnv = new BundleEnvironment(installationDirectory);
                final Path newConfDir = newBundleEnv.getConfDir();
                prepareConfDir(confSubfolder, newConfDir, upgradeSettings);
            }
        }
        prepareDataDir(preparedLocation, newDataDir);
    }

    /**
     * A lightweight probe: it only tests for an Exodus database in the youtrack subfolder or the
     * location itself, without opening it or reading its version.
     */
    @Override
    public boolean canBeOldDataDir(@NotNull Path location) {
        boolean youTrackFolderExistsInLocation = Files.exists(location.resolve(YOUTRACK_FOLDER_NAME));
        Path youTrackServiceDataBaseLocation = (youTrackFolderExistsInLocation)
                ? location.resolve(YOUTRACK_FOLDER_NAME) : location;
        return exodusExplorer.isExodusDatabase(youTrackServiceDataBaseLocation);
    }
}
