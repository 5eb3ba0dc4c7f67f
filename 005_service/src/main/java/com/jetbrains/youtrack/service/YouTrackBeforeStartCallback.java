/*
 * Turns the service's configuration file into JVM system properties before YouTrack starts.
 * doPerform loads the properties file and passes it to setupSystemProperties, which copies
 * settings into System properties: hub, SSL trust store, statistics, backup, license, listen
 * address, data location and configurator. Private helpers check whether the bundle is YouTrack,
 * whether a database already exists on disk (which turns off the first-run root and locale
 * settings), and which hub URL to use.
 */
package com.jetbrains.youtrack.service;

import com.jetbrains.service.util.BundleEnvironmentProperty;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.ServiceProperties;
import com.jetbrains.service.util.contract.callbacks.impl.log4j.BeforeStartCallback;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class YouTrackBeforeStartCallback extends BeforeStartCallback {
  @Override
  protected void doPerform(@NotNull Map<String, Object> callbackInfo) {
    // The config file is resolved from the callback info and read in full before any system
    // property is set.
    final File configFile = getServiceConfigFile(callbackInfo);
    final Properties configProperties = ConfiguratorUtils.loadPropertiesFile(configFile);

    setupSystemProperties(configProperties);
  }

  void setupSystemProperties(@NotNull final Properties configProperties) {
    // Computed before anything else is set. It is true for any non-YouTrack bundle, and for a
    // YouTrack bundle whose data directory holds no database yet.
    final boolean useInitialConfiguration = !isExistingYoutrackInstallation(configProperties);

    System.setProperty("jetbrains.youtrack.ring.enabled", "true");
    // With hasEmbeddedHub set to "true" this is the internal hub URL; otherwise it is the hub-url
    // property.
    final String ringUrl = computeHubUrl(configProperties);
    System.setProperty("jetbrains.youtrack.ring.url", ringUrl);
    // The default page override applies only when bundle.product.name is not "YouTrack" (compared
    // ignoring case).
    if (!isYouTrackBundle(configProperties)) {
      System.setProperty("jetbrains.youtrack.default.page", "/issues");
    }
    final String keystorePath = configProperties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_PATH.getPrefixedName());
    final String keystorePassword = configProperties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_PASSWORD.getPrefixedName());
    final String keyPassword = configProperties.getProperty(BundleProperty.ADDITIONAL_KEYSTORE_HUB_KEY_PASSWORD.getPrefixedName());
    // Each trust store setting is copied on its own, so any subset of path, password and key
    // password may be set.
    if (keystorePath != null) {
      System.setProperty("jetbrains.youtrack.ssl.trustStorePath", keystorePath);
    }
    if (keystorePassword != null) {
      System.setProperty("jetbrains.youtrack.ssl.trustStorePassword", keystorePassword);
    }
    if (keyPassword != null) {
      System.setProperty("jetbrains.youtrack.ssl.trustStoreKeyPassword", keyPassword);
    }


    final String screenResolution = configProperties.getProperty(BundleProperty.STATISTICS_UPLOAD.getPrefixedName());
    // Statistics default to "false" when the statistics upload key is absent.
    System.setProperty("jetbrains.youtrack.statistics.enabled", screenResolution != null ? screenResolution : "false");

    // When the bundled hub is enabled, its data dir is passed on for backups; when it is disabled,
    // YouTrack is told not to use a bundled hub.
    if (PropertiesBasedConfigurationHelper.getHelper().isServiceEnabled(configProperties, "hub")) {
      final String hubDataDir = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(configProperties, "hub", ServiceProperties.DATA_DIR_PROPERTY);
      if (hubDataDir != null) {
        System.setProperty("jetbrains.youtrack.backup.hubDatabaseLocation", hubDataDir);
      }
    } else {
      System.setProperty("jetbrains.youtrack.disableBundledHub", "true");
    }

    final String hubServiceId = configProperties.getProperty("hub-service-id");
    final String hubServiceSecret = configProperties.getProperty("hub-service-secret");
    // The secret is only applied together with an id; a secret without an id is ignored.
    if (hubServiceId != null) {
      System.setProperty("jetbrains.youtrack.ring.service.id", hubServiceId);
      if (hubServiceSecret != null) {
        System.setProperty("jetbrains.youtrack.ring.service.secret", hubServiceSecret);
      }
    }
    // System.setProperty rejects a null value, so base-url must be present in the config.
    System.setProperty("jetbrains.youtrack.baseUrl", configProperties.getProperty("base-url"));

    String backupDir;
    // YouTrack bundles read the backup dir from the bundle-prefixed key; other bundles read the
    // generic service backup key.
    if (isYouTrackBundle(configProperties)) {
      backupDir = configProperties.getProperty(BundleProperty.BACKUPS_DIR.getPrefixedName());
    } else {
      backupDir = configProperties.getProperty(ServiceProperties.BACKUPS_DIR_PROPERTY);
    }
    if (backupDir != null) {
      System.setProperty("database.backup.location", backupDir);
    }

    // Root login, root password and locale are only pushed on a first run; for an existing
    // YouTrack database they are left alone.
    if (useInitialConfiguration) {
      final String rootUser = configProperties.getProperty(BundleProperty.ROOT_USER.getPrefixedName());
      if (rootUser != null) {
        System.setProperty("jetbrains.youtrack.root.login", rootUser);
      }

      final String rootPassword = configProperties.getProperty(BundleProperty.ROOT_PASSWORD.getPrefixedName());
      if (rootPassword != null) {
        System.setProperty("jetbrains.youtrack.overrideRootPassword", rootPassword);
      }

      final String locale = configProperties.getProperty(BundleProperty.LOCALE.getPrefixedName());
      if (locale != null) {
        System.setProperty("jetbrains.youtrack.locale", locale);
      }
    }

    final String licenseName = configProperties.getProperty("license-user-name");
    final String licenseKey = configProperties.getProperty("license-key");

    // Both license values must be non-empty and are set as a pair; if either is missing or empty,
    // neither is set.
    if(isNotEmpty(licenseName) && isNotEmpty(licenseKey)) {
      System.setProperty("jetbrains.youtrack.licenseName", licenseName);
      System.setProperty("jetbrains.youtrack.licenseKey", licenseKey);
    }

    final String bundledIn = configProperties.getProperty("bundledin");
    if (bundledIn != null) {
      System.setProperty("service.youtrack.bundledin", bundledIn);
    }

    // Like base-url, these unconditional values (conf dir, logs dir, port, listen address,
    // installation dir) must exist in the config, or setProperty fails on null.
    final String confLocation = configProperties.getProperty(BundleEnvironmentProperty.CONF_DIR.getPrefixedName());
    System.setProperty("jetbrains.youtrack.backup.confLocation", confLocation);

    System.setProperty("jetbrains.youtrack.logDir", configProperties.getProperty(ServiceProperties.LOGS_DIR_PROPERTY));

    System.setProperty("jetbrains.youtrack.standalone.port", configProperties.getProperty("port"));
    final String host = configProperties.getProperty(BundleProperty.LISTEN_ADDRESS.getPrefixedName());
    System.setProperty("jetbrains.youtrack.standalone.host", host);

    System.setProperty("jetbrains.youtrack.installation-type", "BUNDLE");
    System.setProperty("jetbrains.youtrack.installation-dir", configProperties.getProperty("bundle.installation-dir"));

    final String dataDir = PropertiesBasedConfigurationHelper.getHelper().getMandatoryServiceProperty(configProperties, ServiceProperties.DATA_DIR_PROPERTY);
    File dataDirFile = new File(dataDir);
    // If the data dir already contains a "youtrack" child, it becomes the database location;
    // otherwise its parent is used. For example, with data dir /srv/data/youtrack and no
    // /srv/data/youtrack/youtrack, the location becomes /srv/data.
    dataDirFile = new File(dataDirFile, "youtrack").exists() ? dataDirFile : dataDirFile.getParentFile();
    System.setProperty("database.location", dataDirFile.getAbsolutePath());

    final String serviceHref = PropertiesBasedConfigurationHelper.getHelper().getServiceProperty(configProperties, "adminService", "context");
    if (serviceHref != null) {
      System.setProperty("jetbrains.youtrack.ring.configurator.uri", serviceHref);
    }
    // The configurator's internal URL comes from the bundleBackend service entry.
    final String bundleServiceInternalUrl = PropertiesBasedConfigurationHelper.getHelper().getServiceInternalBaseUrl(configProperties, "bundleBackend");
    System.setProperty("jetbrains.youtrack.ring.configurator.internalUrl", bundleServiceInternalUrl);
  }

  private static String computeHubUrl(@NotNull final Properties properties) {
    final String hubBaseUrl = properties.getProperty("hub-url");
    // The internal URL is computed even when it is not used.
    final String internalHubBaseUrl = PropertiesBasedConfigurationHelper.getHelper().getInternalHubUrl(properties);
    // The match is exact and case-sensitive, so "True" selects hub-url.
    final boolean hasEmbeddedHub = "true".equals(properties.getProperty("jetbrains.youtrack.hasEmbeddedHub"));
    return hasEmbeddedHub ? internalHubBaseUrl : hubBaseUrl;
  }

  private static boolean isExistingYoutrackInstallation(@NotNull final Properties serviceProperties) {
    return isYouTrackBundle(serviceProperties) && isExistingInstallation(serviceProperties);
  }

  private static boolean isYouTrackBundle(@NotNull final Properties serviceProperties) {
    // A missing product name gives false.
    return "YouTrack".equalsIgnoreCase(serviceProperties.getProperty("bundle.product.name"));
  }

  private static boolean isExistingInstallation(@NotNull final Properties serviceProperties) {
    final String dbYouTrackLocation = serviceProperties.getProperty(ServiceProperties.DATA_DIR_PROPERTY);
    try {
      // The data dir is checked first, then its "youtrack" child. An IOException from either check
      // makes the result false, even if the other location would have matched.
      return isDatabaseDir(new File(dbYouTrackLocation)) ||
             isDatabaseDir(new File(dbYouTrackLocation, "youtrack"));
    } catch (IOException ignore) {
      return false;
    }
  }

  private static boolean isDatabaseDir(final File dir) throws IOException {
    // A missing directory counts as no database. Any entry whose name ends in ".xd", in any case,
    // marks a database directory.
    if (dir.exists()) {
      try (DirectoryStream<Path> files = Files.newDirectoryStream(dir.toPath())) {
        for (Path path : files) {
          if (path.toString().toLowerCase().endsWith(".xd")) {
            return true;
          }
        }
      }
    }
    return false;
  }

  private static boolean isNotEmpty(String s) {
    return s != null && !s.isEmpty();
  }
}
