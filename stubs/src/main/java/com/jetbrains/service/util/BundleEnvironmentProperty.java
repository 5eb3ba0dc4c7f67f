// Stand-in for the bundle platform's BundleEnvironmentProperty: properties the launcher adds
// about the bundle's own folders.
package com.jetbrains.service.util;

public enum BundleEnvironmentProperty {
  CONF_DIR("conf-dir");

  private final String name;

  BundleEnvironmentProperty(String name) {
    this.name = name;
  }

  public String getPrefixedName() {
    return BundleProperty.PREFIX + name;
  }
}
