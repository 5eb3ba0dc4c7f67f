package com.jetbrains.bundle;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.jetbrains.annotations.NotNull;

/**
 * The layout of a bundle installation: its configuration lies in conf/ (the launcher's and the
 * wizard's own files in conf/internal/), the distribution's own files in internal/, and relative
 * data, logs, backups and temp folders are resolved against the installation folder.
 */
public class BundleEnvironment {
  private final Path bundleHome;

  public BundleEnvironment(@NotNull Path bundleHome) {
    this.bundleHome = bundleHome;
  }

  @NotNull
  public Path getBundleHome() {
    return bundleHome;
  }

  @NotNull
  public Path getApplicationDataRootDirectory() {
    // The data root is the installation folder itself, so data, logs and backups resolve beside
    // conf/.
    return bundleHome;
  }

  @NotNull
  public Path getConfDir() {
    return bundleHome.resolve("conf");
  }

  /**
   * The distribution's own configuration, which an upgrade keeps.
   */
  @NotNull
  public Path getInternalConfDir() {
    // internal/conf, not conf/internal: the distribution's copy, apart from the user's conf
    // folder.
    return bundleHome.resolve("internal").resolve("conf");
  }

  @NotNull
  public Path getBundleConfig() {
    // conf/internal/bundle.properties; upgrade and wizard settings sit beside it.
    return getConfDir().resolve("internal").resolve("bundle.properties");
  }

  @NotNull
  public Path getUpgradePropertiesFile() {
    return getConfDir().resolve("internal").resolve("upgrade.properties");
  }

  @NotNull
  public Path getWizardConfiguredPropertiesFile() {
    return getConfDir().resolve("internal").resolve("wizard-configured.properties");
  }

  /**
   * The archive of the distribution's default configuration.
   */
  @NotNull
  public File getDistConfigs() {
    // internal/dist-configs.zip under the installation folder.
    return bundleHome.resolve("internal").resolve("dist-configs.zip").toFile();
  }

  /**
   * Relative to the installation folder.
   */
  @NotNull
  public static Path getAdditionalKeystoreRelativePath() {
    // Relative, so the caller must resolve it against the installation folder.
    return Paths.get("conf", "internal", "keystore", "additional.jks");
  }

  @NotNull
  public static Path getUploadKeyStorePath(@NotNull Path confDir) {
    // conf/internal/upload/keystore/keystore.jks; the PEM files of the same upload go to
    // conf/internal/upload/pem.
    return confDir.resolve("internal").resolve("upload").resolve("keystore").resolve("keystore.jks");
  }

  @NotNull
  public static Path getUploadPrivateKeyPath(@NotNull Path confDir) {
    return getUploadPemDir(confDir).resolve("private.key");
  }

  @NotNull
  public static Path getUploadCertificatePath(@NotNull Path confDir) {
    return getUploadPemDir(confDir).resolve("certificate.crt");
  }

  @NotNull
  public static Path getUploadCertificateChainPath(@NotNull Path confDir) {
    return getUploadPemDir(confDir).resolve("chain.crt");
  }

  private static Path getUploadPemDir(Path confDir) {
    return confDir.resolve("internal").resolve("upload").resolve("pem");
  }
}
