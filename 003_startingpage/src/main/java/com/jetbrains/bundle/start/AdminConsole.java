/*
 * Implements the console's extension over files in conf/internal and the tracker's hub system
 * properties. init must run first, because it loads the wizard map that the hub and keystore
 * settings read. The settings object holds admin-console.properties in memory; each change saves
 * the file and then sets the system properties through useHub. storeMigration and the migration
 * readers turn a Migration into flat properties with write and back with read. Every public method
 * except the constructor and getProductState synchronizes on the instance.
 */
package com.jetbrains.bundle.start;

import com.jetbrains.bundle.api.internal.auth.AuthResult;
import com.jetbrains.bundle.api.internal.awc.ext.AdminConsoleExtension;
import com.jetbrains.bundle.api.internal.awc.ext.model.HubSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.KeyStoreSettings;
import com.jetbrains.bundle.api.internal.awc.ext.model.ProductState;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.Migration;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationStatus;
import com.jetbrains.bundle.api.internal.awc.ext.model.migration.MigrationStatusEnum;
import com.jetbrains.bundle.api.internal.services.model.ServiceStatus;
import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The bundle's side of the admin console. The console's token and the external hub the bundle
 * uses (none: the built-in one) are kept in conf/internal/admin-console.properties, the migration
 * to an external hub in conf/internal/hub-migration.properties, and migrations put aside in
 * conf/internal/migrations/. The bundle's service in the hub, its secret and the trust keystore
 * are the wizard's, as is the external hub when the console has not switched to one (the hub the
 * tracker's before-start callback set). The tracker checks logins at the hub the bundle uses.
 */
public class AdminConsole implements AdminConsoleExtension {
  /**
   * This key in settings holds the external hub's URL; when it is absent, the built-in hub is in
   * use.
   */
  static final String HUB_URL = "hub-url";

  private final BundleStart start;
  /**
   * The id is new for each instance and is reported as the run id in the product state.
   */
  private final String runId = UUID.randomUUID().toString();
  private final File internal;
  private final Properties settings = new Properties();
  /**
   * This is the wizard's parameters map, set by init.
   */
  private Map<String, String> wizard;

  public AdminConsole(BundleStart start) {
    this.start = start;
    this.internal = new File(new WizardParameters(start).getConfDirectory(), "internal");
  }

  /**
   * Reads the console's settings, making its token on the first start.
   */
  @Override
  public synchronized void init() {
    wizard = new WizardParameters(start).create();
    // Clearing first means that a repeated init drops any key that has since been removed from the
    // file.
    settings.clear();
    settings.putAll(ConfiguratorUtils.loadPropertiesFile(getSettingsFile()));
    // The token is made once and saved right away, so later starts keep the same token.
    if (settings.getProperty("token") == null) {
      settings.setProperty("token", UUID.randomUUID().toString());
      ConfiguratorUtils.savePropertiesFile(getSettingsFile(), settings);
    }
    // When the bundled hub is disabled, the tracker's hub URL property becomes the external hub.
    // putIfAbsent lets a hub-url saved by the console win, and this value stays in memory without
    // being saved to the file.
    if (Boolean.getBoolean("jetbrains.youtrack.disableBundledHub")) {
      settings.putIfAbsent(HUB_URL, System.getProperty("jetbrains.youtrack.ring.url"));
    }
    useHub(settings.getProperty(HUB_URL));
  }

  /**
   * Sets the tracker to the external hub given, or to the built-in one when none, as the tracker's
   * before-start callback does.
   */
  private void useHub(@Nullable String hubUrl) {
    System.setProperty("jetbrains.youtrack.ring.url", hubUrl != null ? hubUrl : "http://localhost:" + start.getPort() + "/hub");
    System.setProperty("jetbrains.youtrack.disableBundledHub", String.valueOf(hubUrl != null));
  }

  public synchronized String getToken() {
    return settings.getProperty("token");
  }

  File getSettingsFile() {
    return new File(internal, "admin-console.properties");
  }

  @NotNull
  @Override
  public synchronized AuthResult authenticate(@NotNull String token) {
    // The token must match exactly, and a mismatch gives FAILED.
    return new AuthResult(token.equals(getToken()) ? AuthResult.Code.SUCCESS : AuthResult.Code.FAILED, null, getSettingsFile());
  }

  @NotNull
  @Override
  public synchronized HubSettings getHubSettings() {
    String internalUrl = "http://localhost:" + start.getPort() + "/hub";
    String external = settings.getProperty(HUB_URL);
    ServiceStatus hub = start.getServiceStatus("hub");
    String serviceId = wizard.get("jetbrains.bundle.hub-service-id");
    String serviceSecret = wizard.get("jetbrains.bundle.hub-service-secret");
    // The url is the saved hub-url if there is one, otherwise the built-in hub's. internal is true
    // only when no hub-url is saved. running requires the status "RUNNING", internalHubExists only
    // requires that the bundle reports a status for "hub", and relinking is always allowed. The
    // services map has the single wizard service.
    return new HubSettings(external != null ? external : internalUrl, internalUrl, serviceId, serviceSecret, external == null,
        hub != null && "RUNNING".equals(hub.getStatus()), hub != null, true, Collections.singletonMap(serviceId, serviceSecret));
  }

  @Override
  public ProductState getProductState() {
    // The product name is WizardParameters.SERVICE_ID, which the test expects to be "youtrack",
    // and the default service URL is the bundle's root. This method reads no field that changes,
    // and it is not synchronized.
    return new ProductState(start.isBundleStarting(), WizardParameters.SERVICE_ID, start.getProductState().getProductPresentationName(),
        "http://localhost:" + start.getPort() + "/", runId, null);
  }

  @NotNull
  @Override
  public synchronized KeyStoreSettings getKeyStoreSettings() {
    return new KeyStoreSettings(new File(wizard.get("jetbrains.bundle.additional-keystore-path")),
        wizard.get("jetbrains.bundle.additional-keystore-store-password"));
  }

  @Override
  public synchronized void applyExternalHub(@NotNull String hubUrl) {
    // The file is saved before useHub, so the file and the system properties name the same hub.
    settings.setProperty(HUB_URL, hubUrl);
    ConfiguratorUtils.savePropertiesFile(getSettingsFile(), settings);
    useHub(hubUrl);
  }

  /**
   * Switches to the built-in hub, in the bundle's properties too, so that the next start does not
   * take the wizard's external hub again.
   */
  @Override
  public synchronized void switchToInternalHub() {
    settings.remove(HUB_URL);
    ConfiguratorUtils.savePropertiesFile(getSettingsFile(), settings);
    File bundle = new WizardParameters(start).getOutputFile();
    // The hub's disable property is turned off only when the bundle's properties file already
    // exists.
    if (bundle.exists()) {
      Properties properties = ConfiguratorUtils.loadPropertiesFile(bundle);
      properties.setProperty(BundleProperty.constructDisableServiceProperty("hub"), "false");
      ConfiguratorUtils.savePropertiesFile(bundle, properties);
    }
    useHub(null);
  }

  private File getMigrationFile() {
    return new File(internal, "hub-migration.properties");
  }

  private File getBackedUpMigrationsDirectory() {
    return new File(internal, "migrations");
  }

  @Nullable
  @Override
  public synchronized Migration getMigration() {
    // Returns null when no migration file is there.
    return getMigrationFile().exists() ? read(ConfiguratorUtils.loadPropertiesFile(getMigrationFile())) : null;
  }

  @Override
  public synchronized void storeMigration(@Nullable Migration migration) {
    // A null migration deletes the file, which is how a migration is cleared without being backed
    // up.
    if (migration == null) {
      getMigrationFile().delete();
    } else {
      ConfiguratorUtils.savePropertiesFile(getMigrationFile(), write(migration));
    }
  }

  /**
   * With backup, the migration's file is moved among the backed-up ones, so the imports it made in
   * external hubs can still be found.
   */
  @Override
  public synchronized void deleteMigration(boolean backup) {
    File file = getMigrationFile();
    // With backup, the file moves to migrations/hub-migration-<millis>.properties, and a failed
    // rename throws before the delete so that the file is not lost. After a successful move the
    // delete finds nothing, and without backup it removes the file.
    if (file.exists() && backup) {
      getBackedUpMigrationsDirectory().mkdirs();
      if (!file.renameTo(new File(getBackedUpMigrationsDirectory(), "hub-migration-" + System.currentTimeMillis() + ".properties"))) {
        throw new IllegalStateException("Cannot back the migration up in " + getBackedUpMigrationsDirectory());
      }
    }
    file.delete();
  }

  @NotNull
  @Override
  public synchronized Collection<Migration> getBackedUpMigrations() {
    List<Migration> result = new ArrayList<>();
    // Only .properties files are read. listFiles gives null when the directory is missing, which
    // yields an empty list.
    File[] files = getBackedUpMigrationsDirectory().listFiles((dir, name) -> name.endsWith(".properties"));
    for (File file : files != null ? files : new File[0]) {
      result.add(read(ConfiguratorUtils.loadPropertiesFile(file)));
    }
    return result;
  }

  /**
   * Null values are left out, booleans are written as "true" or "false", and the step is written
   * by its value: for example, SWITCH_TO_READ_ONLY_MODE becomes "switch-to-read-only-mode". The
   * status keys are written only when a status is present.
   */
  private static Properties write(Migration migration) {
    Properties properties = new Properties();
    put(properties, "externalHubUrl", migration.getExternalHubUrl());
    put(properties, "externalHubHomeUrl", migration.getExternalHubHomeUrl());
    put(properties, "externalHubHomeUrlAvailable", migration.isExternalHubHubHomeUrlAvailable());
    put(properties, "externalHubServiceId", migration.getExternalHubServiceId());
    put(properties, "externalHubServiceSecret", migration.getExternalHubServiceSecret());
    put(properties, "serviceVerified", migration.isServiceVerified());
    put(properties, "active", migration.isActive());
    put(properties, "externalHubMigrationId", migration.getExternalHubMigrationId());
    put(properties, "relinkAfterImport", migration.isRelinkAfterImport());
    put(properties, "backupFilePath", migration.getBackupFilePath());
    if (migration.getStatus() != null) {
      put(properties, "status", migration.getStatus().getStatus() != null ? migration.getStatus().getStatus().getValue() : null);
      put(properties, "status.message", migration.getStatus().getMessage());
      put(properties, "status.progress", migration.getStatus().getProgress());
    }
    return properties;
  }

  /**
   * Skipping null keeps Properties.setProperty from throwing on a null value.
   */
  private static void put(Properties properties, String name, Object value) {
    if (value != null) {
      properties.setProperty(name, value.toString());
    }
  }

  /**
   * A missing boolean key reads as false. A status is built only when the "status" key is present,
   * so a message or progress without it is ignored. An unknown step throws
   * IllegalArgumentException from fromValue, and a non-numeric progress throws
   * NumberFormatException.
   */
  private static Migration read(Properties properties) {
    Migration migration = new Migration();
    migration.setExternalHubUrl(properties.getProperty("externalHubUrl"));
    migration.setExternalHubHomeUrl(properties.getProperty("externalHubHomeUrl"));
    migration.setExternalHubHubHomeUrlAvailable(Boolean.parseBoolean(properties.getProperty("externalHubHomeUrlAvailable")));
    migration.setExternalHubServiceId(properties.getProperty("externalHubServiceId"));
    migration.setExternalHubServiceSecret(properties.getProperty("externalHubServiceSecret"));
    migration.setIsServiceVerified(Boolean.parseBoolean(properties.getProperty("serviceVerified")));
    migration.setIsActive(Boolean.parseBoolean(properties.getProperty("active")));
    migration.setExternalHubMigrationId(properties.getProperty("externalHubMigrationId"));
    migration.setIsRelinkAfterImport(Boolean.parseBoolean(properties.getProperty("relinkAfterImport")));
    migration.setBackupFilePath(properties.getProperty("backupFilePath"));
    if (properties.getProperty("status") != null) {
      MigrationStatus status = new MigrationStatus();
      status.setStatus(MigrationStatusEnum.fromValue(properties.getProperty("status")));
      status.setMessage(properties.getProperty("status.message"));
      String progress = properties.getProperty("status.progress");
      status.setProgress(progress != null ? Integer.valueOf(progress) : null);
      migration.setStatus(status);
    }
    return migration;
  }
}
