// Stand-in for the bundle platform's PropertiesBasedConfigurationHelper: reads per-service
// settings out of the bundle's flat properties, where a service's own keys are written as
// "service.<id>.<name>".
package com.jetbrains.service.util.properties.impl;

import com.jetbrains.service.util.BundleProperty;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class PropertiesBasedConfigurationHelper {
  private static final String SERVICE_PREFIX = "service.";
  private static final PropertiesBasedConfigurationHelper HELPER = new PropertiesBasedConfigurationHelper();

  public static PropertiesBasedConfigurationHelper getHelper() {
    return HELPER;
  }

  public String getPrefixedPropertyName(String serviceId, String name) {
    return SERVICE_PREFIX + serviceId + "." + name;
  }

  /**
   * "service.<id>" for a property of a service, else null.
   */
  public String parseServiceIdPrefix(String propertyName) {
    if (!propertyName.startsWith(SERVICE_PREFIX)) {
      return null;
    }
    int end = propertyName.indexOf('.', SERVICE_PREFIX.length());
    return end > SERVICE_PREFIX.length() ? propertyName.substring(0, end) : null;
  }

  /**
   * The ids of the services that have properties of their own.
   */
  public Collection<String> getServices(Properties properties) {
    Set<String> result = new LinkedHashSet<>();
    for (String name : properties.stringPropertyNames()) {
      String prefix = parseServiceIdPrefix(name);
      if (prefix != null) {
        result.add(prefix.substring(SERVICE_PREFIX.length()));
      }
    }
    return result;
  }

  /**
   * The value of one property for each service that has it, by service id.
   */
  public Map<String, String> getServicesPropertyValue(Properties properties, String name) {
    Map<String, String> result = new LinkedHashMap<>();
    for (String serviceId : getServices(properties)) {
      String value = properties.getProperty(getPrefixedPropertyName(serviceId, name));
      if (value != null) {
        result.put(serviceId, value);
      }
    }
    return result;
  }

  /**
   * The full names of one property for each service that has it.
   */
  public Collection<String> getAllServicesProperties(Properties properties, String name) {
    Set<String> result = new LinkedHashSet<>();
    for (String serviceId : getServicesPropertyValue(properties, name).keySet()) {
      result.add(getPrefixedPropertyName(serviceId, name));
    }
    return result;
  }

  public String getServiceProperty(Properties properties, String serviceId, String name) {
    return properties.getProperty(getPrefixedPropertyName(serviceId, name));
  }

  public String getMandatoryServiceProperty(Properties properties, String serviceId, String name) {
    return getMandatoryServiceProperty(properties, getPrefixedPropertyName(serviceId, name));
  }

  /**
   * For a service's own configuration, where its keys carry no prefix.
   */
  public String getMandatoryServiceProperty(Properties properties, String name) {
    String value = properties.getProperty(name);
    if (value == null) {
      throw new IllegalStateException("Property '" + name + "' must be set");
    }
    return value;
  }

  /**
   * A service is on unless "disable.<id>" (or "bundle.disable.<id>") is true.
   */
  public boolean isServiceEnabled(Properties properties, String serviceId) {
    return !Boolean.parseBoolean(properties.getProperty(BundleProperty.constructDisableServiceProperty(serviceId, false)))
        && !Boolean.parseBoolean(properties.getProperty(BundleProperty.constructDisableServiceProperty(serviceId, true)));
  }

  /**
   * The URL at which the bundle itself reaches a service: the listen address (localhost when
   * none) and port, and the service's context ("/<id>" unless the service sets "context").
   */
  public String getServiceInternalBaseUrl(Properties properties, String serviceId) {
    String address = bundleProperty(properties, BundleProperty.LISTEN_ADDRESS);
    String host = address == null || address.isEmpty() || "0.0.0.0".equals(address) ? "localhost" : address;
    String context = getServiceProperty(properties, serviceId, "context");
    context = context == null ? "/" + serviceId : (context.startsWith("/") ? context : "/" + context);
    return "http://" + host + ":" + bundleProperty(properties, BundleProperty.LISTEN_PORT) + context;
  }

  public String getInternalHubUrl(Properties properties) {
    return getServiceInternalBaseUrl(properties, "hub");
  }

  private static String bundleProperty(Properties properties, BundleProperty property) {
    String value = properties.getProperty(property.getPrefixedName());
    return value != null ? value : properties.getProperty(property.getName());
  }
}
