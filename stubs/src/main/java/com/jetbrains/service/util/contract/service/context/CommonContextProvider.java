// Stand-in for the service runner's CommonContextProvider: what the launcher tells a service's
// plug-ins about it, read from the callback information the launcher passes
// (CommonContextProvider.SERVICE_ID, SERVICE_HOME, BUNDLE_PROPERTIES, SERVICE_CONFIG_FILE).
package com.jetbrains.service.util.contract.service.context;

import java.io.File;
import java.util.Map;
import java.util.Properties;

public class CommonContextProvider {
  public static final String SERVICE_ID = "serviceId";
  public static final String SERVICE_HOME = "serviceHome";
  public static final String BUNDLE_PROPERTIES = "bundleProperties";
  public static final String SERVICE_CONFIG_FILE = "serviceConfigFile";

  private final Map<String, Object> callbackInfo;

  public CommonContextProvider(Map<String, Object> callbackInfo) {
    this.callbackInfo = callbackInfo;
  }

  public String getServiceId() {
    return (String) callbackInfo.get(SERVICE_ID);
  }

  public File getServiceHome() {
    return (File) callbackInfo.get(SERVICE_HOME);
  }

  /**
   * The bundle's merged settings: the file the configuration wizard wrote and the launcher's own
   * entries ("bundle.conf-dir", ...).
   */
  public Properties getBundleProperties() {
    return (Properties) callbackInfo.get(BUNDLE_PROPERTIES);
  }

  public File getServiceConfigFile() {
    return (File) callbackInfo.get(SERVICE_CONFIG_FILE);
  }
}
