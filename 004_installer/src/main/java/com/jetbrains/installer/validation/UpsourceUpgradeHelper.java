/*
 * Validates Upsource data before an upgrade and adds checks to the configuration-based checks of
 * its parent. A backup directory needs a readable data subfolder that holds exactly one non-empty
 * .backup folder. An old installation needs a cassandra subfolder in its data directory. When the
 * old installation is the configured installation directory itself, a .backup subfolder is
 * accepted instead. Database compatibility is decided by a class loaded by name at runtime, whose
 * getMinimalCompatibleVersion and getDatabaseVersion methods are called by reflection. The loaded
 * instance is cached in a static field that every helper shares.
 */
package com.jetbrains.installer.validation;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.service.util.BundleProperty;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpsourceUpgradeHelper extends ConfBasedUpgradeHelper {
  private static final Logger LOG = LoggerFactory.getLogger(UpsourceUpgradeHelper.class.getName());

  public static final String CASSANDRA_FOLDER = "cassandra";
  public static final String BACKUP_FOLDER = ".backup";

  /**
   * Matches only directories named exactly .backup, so a plain file with that name is rejected.
   */
  public static final DirectoryStream.Filter<Path> BACKUP_FOLDER_FILTER = new DirectoryStream.Filter<Path>() {
    @Override
    public boolean accept(Path entry) throws IOException {
      return Files.isDirectory(entry) && BACKUP_FOLDER.equals(entry.getFileName().toString());
    }
  };
  /**
   * Accepts every entry and is used only to test whether a directory has any content.
   */
  public static final DirectoryStream.Filter<Path> ACCEPT_ALL_FILTER = new DirectoryStream.Filter<Path>() {
    @Override
    public boolean accept(Path entry) throws IOException {
      return true;
    }
  };
  /**
   * Created lazily by getVersionChecker. It stays null while the class cannot be loaded, so each
   * later call tries the load again.
   */
  private static Object versionCheckerInstance;

  /**
   * Resolves backupDir/data, checks read permission on it, then requires the .backup structure
   * inside it.
   */
  @Override
  protected void validateDataFromBackupDir(@NotNull String property, @NotNull Path backupDir) throws UpgradeValidationException {
    Path dataDir = resolveDataDirFromBackupDir(backupDir);
    checkReadPermissions(dataDir, property);
    validateBackupSubfolder(dataDir, property);
  }

  /**
   * Passes only when exactly one .backup directory is found and it lists at least one entry. No
   * match, or an empty .backup, gives INVALID_BACKUP_CONTENT. An IOException while listing is
   * reported instead through the write-access validator's inaccessible-or-empty error.
   */
  private void validateBackupSubfolder(Path dataDir, @NotNull String property) throws UpgradeValidationException {
    String dataDirPathString = dataDir.toString();
    try {
      List<Path> backupSubDirs = listFilteredPaths(dataDir, BACKUP_FOLDER_FILTER);
      // The size test runs first, so get(0) is never reached on an empty list.
      if (backupSubDirs.size() != 1 || listFilteredPaths(backupSubDirs.get(0), ACCEPT_ALL_FILTER).isEmpty()) {
        String message = String.format("Cannot find '.backup' directory or it's empty: %s", dataDirPathString);
        throw new UpgradeValidationException(ValidationError.INVALID_BACKUP_CONTENT.toErrorInfo(message, property));
      }
    } catch (IOException e) {
      String message = String.format("Cannot process backup's data directory %s: %s", dataDirPathString, e.getMessage());
      throw new UpgradeValidationException(writeAccessValidator.constructInaccessibleOrEmptyError(dataDirPathString, message, property));
    }
  }

  /**
   * For example, the backup directory /backups/b1 yields /backups/b1/data.
   */
  @Override
  protected Path resolveDataDirFromBackupDir(Path backupDir) {
    return backupDir.resolve("data");
  }

  /**
   * Asks the reflectively loaded checker for the oldest version it can upgrade from, given the
   * current full product version. Returns null when the checker cannot be loaded, lacks the
   * method, fails, or itself returns null.
   */
  @Nullable
  @Override
  public String getMinimalCompatibleVersionForOldInstallationSource() {
    String productVersionString = wizardBackendConfig.getProductFullVersion();
    Object versionChecker = getVersionChecker();
    if (versionChecker != null) {
      Class<?> clazz = versionChecker.getClass();
      try {
        Method getMinimalCompatibleVersionMethod = clazz.getMethod("getMinimalCompatibleVersion", String.class);
        String versionString = (String) getMinimalCompatibleVersionMethod.invoke(versionChecker, productVersionString);
        if (versionString == null) {
          return null;
        } else {
          return versionString;
        }
      } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        logException("Cannot get minimal compatible versions", e);
      }
    }
    return null;
  }

  /**
   * Adds the cause's type and message, because an InvocationTargetException carries the real
   * failure only as its cause.
   */
  private void logException(@NotNull String prefix, @NotNull Exception e) {
    String message = prefix + ": " + e.toString();
    if (e.getCause() != null) {
      message += " Reason: " + e.getCause().toString() + ": " + e.getCause().getMessage();
    }
    LOG.error(message);
  }

  /**
   * Loads the checker through this class's class loader and creates it with its no-argument
   * constructor. On failure it logs and returns whatever is cached, which is null.
   */
  private Object getVersionChecker() {
    if (versionCheckerInstance == null) {
      ClassLoader classLoader = UpsourceUpgradeHelper.class.getClassLoader();
      try {
        final Class clazz = classLoader.loadClass("com.jetbrains.upsource.GetDatabaseVersionByUpsourceVersion");
        versionCheckerInstance = clazz.newInstance();
      } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
        logException("Cannot instantiate class for verification of versions", e);
      }
    }
    return versionCheckerInstance;
  }

  /**
   * Returns true when the current product version and versionString map to the same database
   * version. A failure mapping the product gives false. A failure mapping versionString makes that
   * side null, which matches only a null product version. When no checker can be loaded, the check
   * is skipped and true is returned.
   */
  private boolean isVersionCompatible(@NotNull String versionString) {
    Object versionChecker = getVersionChecker();
    if (versionChecker != null) {
      Class<?> clazz = versionChecker.getClass();
      try {
        Method getDatabaseVersionMethod = clazz.getMethod("getDatabaseVersion", String.class);
        String productDbVersion;
        try {
          productDbVersion = (String) getDatabaseVersionMethod.invoke(versionChecker, wizardBackendConfig.getProductFullVersion());
        } catch (InvocationTargetException e) {
          logException("Cannot get db version for product", e);
          return false;
        }
        String backupDbVersion;
        try {
          backupDbVersion = (String) getDatabaseVersionMethod.invoke(versionChecker, versionString);
        } catch (InvocationTargetException e) {
          backupDbVersion = null;
        }
        return Objects.equals(productDbVersion, backupDbVersion);
      } catch (NoSuchMethodException | IllegalAccessException e) {
        logException("Cannot check versions", e);
        return false;
      }
    }
    return true;
  }

  /**
   * After the parent checks, the data directory must hold a cassandra folder. Without one, a
   * .backup folder is accepted only when the old installation is the configured installation
   * directory, and it must then pass validateBackupSubfolder.
   */
  @Override
  protected void validateOldInstallationDir(@NotNull Path installationDir, @NotNull Properties extractedProperties, @NotNull String property, @NotNull Path sourceLocation) throws UpgradeValidationException {
    super.validateOldInstallationDir(installationDir, extractedProperties, property, sourceLocation);
    Path installationDirectory = Paths.get(wizardBackendConfig.getInstallationDirectory());
    Path dataDir = resolveDirFromInstallation(installationDir, BundleProperty.DATA_DIR, "sourceLocation");
    if (!isDataDirContainsCassandra(dataDir)) {
      // Example: old installation /opt/app, configured /opt/app, with data/.backup present, goes
      // to the else branch. A different path, or no .backup, throws.
      if (!(installationDir.equals(installationDirectory) && isDataDirContainsBackup(dataDir))) {
        Map<String, String> parameters = new HashMap<>();
        parameters.put("product", wizardBackendConfig.getProductName());
        parameters.put("dir", dataDir.toString());
        String message = String.format("Cannot find either 'cassandra' or '.backup' subfolder in %s", dataDir);
        throw new UpgradeValidationException(ValidationError.BUNDLE_DATA_DIRECTORY_DOES_NOT_CONTAIN_VALID_DATA.toErrorInfo(parameters, message, property));
      } else {
        validateBackupSubfolder(dataDir, property);
      }
    }
  }

  @Override
  protected void checkOldInstallationDirDbCompatibility(@NotNull final BundleEnvironment sourceLocationBundleEnv,
                                                        @NotNull final String oldProductVersion, @NotNull final String uiProperty) throws UpgradeValidationException {
    Path installationDirectory = Paths.get(wizardBackendConfig.getInstallationDirectory());
    Path dataDir = resolveDirFromInstallation(sourceLocationBundleEnv, BundleProperty.DATA_DIR, uiProperty);
    // An in-place upgrade without a cassandra folder is the .backup case that
    // validateOldInstallationDir accepts, so no database check is done.
    if (sourceLocationBundleEnv.getBundleHome().equals(installationDirectory) && !isDataDirContainsCassandra(dataDir)) {
      return;
    }
    String newProductVersion = wizardBackendConfig.getProductFullVersion();

    // The minimal version is fetched only to confirm that the checker recognises the current
    // product version. Its value is not compared here.
    String minimalCompatibleVersion = getMinimalCompatibleVersionForOldInstallationSource();
    if (minimalCompatibleVersion == null) {
      String message = String.format("Cannot detect minimal compatible database version for current product version (%s)", newProductVersion);
      throw new UpgradeValidationException(ValidationError.CANNOT_UPGRADE_DATABASE_VERSION_NOT_RECOGNIZED.toErrorInfo(message, uiProperty));
    }
    // The old version must map to the same database version as the new one, otherwise the upgrade
    // is rejected with both versions and the data directory.
    if (!isVersionCompatible(oldProductVersion)) {
      final Map<String, String> parameters = new HashMap<>();
      parameters.put("oldVersion", oldProductVersion);
      parameters.put("newVersion", newProductVersion);
      parameters.put("dir", dataDir.toString());
      throw new UpgradeValidationException(ValidationError.CANNOT_UPGRADE_TO_VERSION_FROM_VERSION_INCOMPATIBLE_DATABASE.toErrorInfo(parameters, uiProperty));
    }
  }

  private boolean isDataDirContainsCassandra(Path dataDir) throws UpgradeValidationException {
    Path path = dataDir.resolve(CASSANDRA_FOLDER);
    return Files.exists(path);
  }

  private boolean isDataDirContainsBackup(Path dataDir) throws UpgradeValidationException {
    Path path = dataDir.resolve(BACKUP_FOLDER);
    return Files.exists(path);
  }
}
