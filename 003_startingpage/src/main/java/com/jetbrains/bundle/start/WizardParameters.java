/*
 * Builds the map of init parameters the configuration wizard reads, from the start's port,
 * folders, settings and product name, and from secrets kept under the bundle's conf folder. Each
 * call to create first runs loadSecrets, which fills any missing secret with a random UUID and
 * saves the file only then, so later calls and later runs reuse the same token and hub
 * credentials. apply puts the map on the wizard's context. BundleStart also calls create for the
 * hub service's id and secret and for default settings, and reads the output and conf paths from
 * here.
 */
package com.jetbrains.bundle.start;

import com.jetbrains.bundle.BundleEnvironment;
import com.jetbrains.installer.validation.YouTrackUpgradeHelper;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration wizard's servlet-context init parameters, built from the start's settings and
 * the bundle's folders under the data directory (the data directory is the bundle's home: its
 * configuration lies in conf/, the services' data in data/). The wizard's token, the bundle's
 * service id and secret in a hub and the additional keystore's password are made once and kept in
 * conf/internal/wizard.properties. Setting bundle.version (default 1.0.0) is the product version
 * the wizard installs. The bundle's licence key, when it has one, is the one its properties
 * (conf/internal/bundle.properties) hold, as service.youtrack.license-key and
 * service.youtrack.license-user-name.
 */
public class WizardParameters {
  /**
   * The id of the tracker's service in the bundle.
   */
  public static final String SERVICE_ID = YouTrackUpgradeHelper.YOUTRACK_FOLDER_NAME;
  public static final String VERSION = "bundle.version";

  private static final Logger LOG = LoggerFactory.getLogger(WizardParameters.class);

  private final BundleStart start;
  private final BundleEnvironment environment;

  public WizardParameters(BundleStart start) {
    this.start = start;
    // Rooted at the data directory, so the conf folder, the bundle's properties and the wizard's
    // output file all follow bundle.data.dir.
    this.environment = new BundleEnvironment(start.getDataDirectory().toPath());
  }

  /**
   * The file the wizard writes the bundle's settings to when it finishes.
   */
  public File getOutputFile() {
    return environment.getWizardConfiguredPropertiesFile().toFile();
  }

  public File getConfDirectory() {
    return environment.getConfDir().toFile();
  }

  public Map<String, String> create() {
    Properties secrets = loadSecrets();
    String home = start.getDataDirectory().getPath();
    String localUrl = "http://localhost:" + start.getPort();
    String conf = environment.getConfDir().toString();
    PropertiesBasedConfigurationHelper helper = PropertiesBasedConfigurationHelper.getHelper();

    Map<String, String> parameters = new LinkedHashMap<>();
    parameters.put("jetbrains.bundle.wizard.auth.token", secrets.getProperty("token"));
    parameters.put("jetbrains.bundle.wizard.auth.token.storage", getSecretsFile().getPath());
    parameters.put("jetbrains.bundle.wizard.service_for_redirection.url", localUrl + "/start/");
    parameters.put("jetbrains.bundle.wizard.service_for_redirection.context", "start/");
    parameters.put("jetbrains.bundle.wizard.service_for_redirection.depends_on_bundle_port", "true");
    parameters.put("jetbrains.bundle.wizard.installation.user", System.getProperty("user.name"));
    parameters.put("jetbrains.bundle.wizard.installation.type", "JAR");
    parameters.put("jetbrains.bundle.wizard.installation.directory", home);
    parameters.put("jetbrains.bundle.wizard.product.full_version", start.getSettings().getProperty(VERSION, "1.0.0"));
    parameters.put("jetbrains.bundle.product.name", SERVICE_ID);
    parameters.put("jetbrains.bundle.wizard.product.presentation_name", start.getProductState().getProductPresentationName());
    parameters.put("jetbrains.bundle.wizard.external_hub_permitted", "true");
    parameters.put("jetbrains.bundle.wizard.upgrade_available", "true");
    parameters.put("jetbrains.bundle.wizard.base_url", localUrl + "/wizard");
    parameters.put("jetbrains.bundle.wizard.locales", "en-US");
    parameters.put("jetbrains.bundle.listen_address.is_editable", "true");
    parameters.put("jetbrains.bundle.hub-service-id", secrets.getProperty("hub-service-id"));
    parameters.put("jetbrains.bundle.hub-service-secret", secrets.getProperty("hub-service-secret"));
    parameters.put("jetbrains.bundle.additional-keystore-path",
        start.getDataDirectory().toPath().resolve(BundleEnvironment.getAdditionalKeystoreRelativePath()).toString());
    parameters.put("jetbrains.bundle.additional-keystore-store-password", secrets.getProperty("additional-keystore-password"));
    parameters.put("jetbrains.bundle.enabled.product.services", SERVICE_ID + ",hub");
    parameters.put("jetbrains.bundle.conf-path", conf);
    parameters.put("jetbrains.bundle.logs-path", start.getLogsDirectory().getPath());
    parameters.put("jetbrains.bundle.default-non-secure-port", String.valueOf(start.getPort()));
    parameters.put("jetbrains.bundle.default-secure-port", "8443");
    parameters.put("jetbrains.installer.output", getOutputFile().getPath());
    // BundleStart.runLauncherPlugins looks these up as "jetbrains.bundle." plus the property's
    // name plus ".default" to fill settings missing from the wizard's output, so these keys must
    // keep that form.
    parameters.put("jetbrains.bundle.base-url.default", localUrl);
    parameters.put("jetbrains.bundle.listen-port.default", String.valueOf(start.getPort()));
    parameters.put("jetbrains.bundle.listen-address.default", "0.0.0.0");
    // Lies under the home, so with a data directory of /srv/b/data the services' default data
    // folder is /srv/b/data/data.
    parameters.put("jetbrains.bundle.data-dir.default", new File(home, "data").getPath());
    parameters.put("jetbrains.bundle.logs-dir.default", start.getLogsDirectory().getPath());
    parameters.put("jetbrains.bundle.backups-dir.default", new File(home, "backups").getPath());
    parameters.put("jetbrains.bundle.temp-dir.default", new File(home, "temp").getPath());
    parameters.put(helper.getPrefixedPropertyName(SERVICE_ID, "license.agreement.path"), getLicenseAgreement().getPath());
    parameters.put(helper.getPrefixedPropertyName(SERVICE_ID, "license.agreement.product.name"),
        start.getProductState().getProductPresentationName());
    Properties bundle = ConfiguratorUtils.loadPropertiesFile(environment.getBundleConfig().toFile());
    // Copies only keys present in the bundle's properties, so a bundle without a licence adds no
    // entry instead of a null value.
    for (String name : new String[]{"license-key", "license-user-name"}) {
      String property = helper.getPrefixedPropertyName(SERVICE_ID, name);
      if (bundle.getProperty(property) != null) {
        parameters.put(property, bundle.getProperty(property));
      }
    }
    return parameters;
  }

  /**
   * Puts the parameters on the wizard's context and logs the URL with which a user opens it.
   */
  public ServletContextHandler apply(ServletContextHandler context) {
    // Builds a fresh map, so the logged token is the one just read from, or newly saved to, the
    // secrets file.
    Map<String, String> parameters = create();
    parameters.forEach(context::setInitParameter);
    LOG.info("Configuration wizard: http://localhost:{}/wizard/?wizardToken={}", start.getPort(),
        parameters.get("jetbrains.bundle.wizard.auth.token"));
    return context;
  }

  /**
   * The licence agreement that the wizard shows, copied from the wizard's resources to a file.
   */
  private File getLicenseAgreement() {
    // Overwritten on each call, so the file always matches the resource shipped with the wizard.
    Path file = environment.getConfDir().resolve("internal").resolve("license-agreement.html");
    try (InputStream in = WizardParameters.class.getResourceAsStream("/web/wizard/license-agreement.html")) {
      // On a first run the conf/internal folder may not exist yet.
      Files.createDirectories(file.getParent());
      Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      // Unchecked so that create needs no throws clause; when create runs while a part's context
      // is built, as for the wizard and the hub, the start loop catches this and marks that part
      // failed.
      throw new UncheckedIOException(e);
    }
    return file.toFile();
  }

  private File getSecretsFile() {
    return environment.getConfDir().resolve("internal").resolve("wizard.properties").toFile();
  }

  private Properties loadSecrets() {
    File file = getSecretsFile();
    Properties secrets = ConfiguratorUtils.loadPropertiesFile(file);
    boolean changed = false;
    // Each of the four secrets is checked on its own, so a file missing only one gets a new value
    // for that one and keeps the others.
    for (String name : new String[]{"token", "hub-service-id", "hub-service-secret", "additional-keystore-password"}) {
      if (secrets.getProperty(name) == null) {
        secrets.setProperty(name, UUID.randomUUID().toString());
        changed = true;
      }
    }
    // Saving only when something was added leaves a complete file untouched, so the token and hub
    // credentials stay the same across restarts.
    if (changed) {
      ConfiguratorUtils.savePropertiesFile(file, secrets);
    }
    return secrets;
  }
}
