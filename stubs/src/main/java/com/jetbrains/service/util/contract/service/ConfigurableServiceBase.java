// Stand-in for the service runner's ConfigurableServiceBase: writes a service's configuration
// file from the bundle's settings before the service starts.
package com.jetbrains.service.util.contract.service;

import com.jetbrains.service.util.BundleProperty;
import com.jetbrains.service.util.ConfiguratorUtils;
import com.jetbrains.service.util.ServiceProperties;
import com.jetbrains.service.util.contract.service.context.CommonContextProvider;
import com.jetbrains.service.util.properties.impl.PropertiesBasedConfigurationHelper;

import java.io.File;
import java.util.Properties;

public abstract class ConfigurableServiceBase {
  protected abstract String getServiceCookieName();

  /**
   * The launcher's configure step.
   */
  public void configure(CommonContextProvider context) {
    configure(new Properties(), context);
  }

  /**
   * The service's configuration is the bundle's settings, plus under plain names: the base URL,
   * port and hub URL, the service's own folders (a folder named after the service in each bundle
   * folder), the service's own "service.<id>.*" entries and its session cookie name; the
   * overridden properties win over all of them.
   */
  protected void configure(Properties overriddenProperties, CommonContextProvider context) {
    Properties bundle = context.getBundleProperties();
    String serviceId = context.getServiceId();
    Properties config = new Properties();
    ConfiguratorUtils.copyProperties(bundle, config);
    copy(bundle, BundleProperty.BASE_URL.getPrefixedName(), config, "base-url");
    copy(bundle, BundleProperty.LISTEN_PORT.getPrefixedName(), config, "port");
    copy(bundle, BundleProperty.HUB_URL.getPrefixedName(), config, "hub-url");
    serviceFolder(bundle, BundleProperty.DATA_DIR, serviceId, config, ServiceProperties.DATA_DIR_PROPERTY);
    serviceFolder(bundle, BundleProperty.LOGS_DIR, serviceId, config, ServiceProperties.LOGS_DIR_PROPERTY);
    serviceFolder(bundle, BundleProperty.BACKUPS_DIR, serviceId, config, ServiceProperties.BACKUPS_DIR_PROPERTY);
    serviceFolder(bundle, BundleProperty.TEMP_DIR, serviceId, config, ServiceProperties.TEMP_DIR_PROPERTY);
    String prefix = PropertiesBasedConfigurationHelper.getHelper().getPrefixedPropertyName(serviceId, "");
    for (String name : bundle.stringPropertyNames()) {
      if (name.startsWith(prefix)) {
        config.setProperty(name.substring(prefix.length()), bundle.getProperty(name));
      }
    }
    if (!config.containsKey("bundle.installation-dir") && context.getServiceHome() != null) {
      config.setProperty("bundle.installation-dir", context.getServiceHome().getAbsolutePath());
    }
    config.setProperty("session-cookie-name", getServiceCookieName());
    ConfiguratorUtils.copyProperties(overriddenProperties, config);
    ConfiguratorUtils.savePropertiesFile(context.getServiceConfigFile(), config);
  }

  private static void copy(Properties from, String fromName, Properties to, String toName) {
    if (from.getProperty(fromName) != null) {
      to.setProperty(toName, from.getProperty(fromName));
    }
  }

  private static void serviceFolder(Properties bundle, BundleProperty folder, String serviceId, Properties to, String toName) {
    String value = bundle.getProperty(folder.getPrefixedName());
    if (value != null) {
      to.setProperty(toName, new File(value, serviceId).getAbsolutePath());
    }
  }
}
