// Stand-in for the bundle platform's BundleProperty: the names of the bundle's own settings, as
// written in bundle.properties (plain) and in the launcher's merged properties ("bundle." prefix).
package com.jetbrains.service.util;

public enum BundleProperty {
  BASE_URL("base-url"),
  LISTEN_PORT("listen-port"),
  LISTEN_ADDRESS("listen-address"),
  DATA_DIR("data-dir"),
  LOGS_DIR("logs-dir"),
  BACKUPS_DIR("backups-dir"),
  TEMP_DIR("temp-dir"),
  HUB_URL("hub-url"),
  ROOT_USER("root-user"),
  ROOT_PASSWORD("root-password"),
  ALLOW_ANONYMOUS_ACCESS("allow-anonymous-access"),
  LOCALE("locale"),
  STATISTICS_UPLOAD("statistics-upload"),
  SECURE_MODE("secure-mode"),
  TLS_REDIRECT_FROM_HTTP_FLAG("tls-redirect-from-http"),
  TLS_REDIRECT_FROM_HTTP_LISTEN_PORT("tls-redirect-from-http-listen-port"),
  TLS_SERVER_CERT_KEYSTORE_FILE("tls-server-cert-keystore-file"),
  TLS_SERVER_CERT_KEYSTORE_PASSWORD("tls-server-cert-keystore-password"),
  TLS_SERVER_CERT_KEYSTORE_KEY_ALIAS("tls-server-cert-keystore-key-alias"),
  TLS_SERVER_CERT_KEYSTORE_KEY_PASSWORD("tls-server-cert-keystore-key-password"),
  TLS_SERVER_CERT_FILE("tls-server-cert-file"),
  TLS_SERVER_CERT_CHAIN_FILE("tls-server-cert-chain-file"),
  TLS_SERVER_CERT_PRIVATE_KEY_FILE("tls-server-cert-private-key-file"),
  ADDITIONAL_KEYSTORE_PATH("additional-keystore-path"),
  ADDITIONAL_KEYSTORE_PASSWORD("additional-keystore-password"),
  ADDITIONAL_KEYSTORE_HUB_KEY_PASSWORD("additional-keystore-hub-key-password"),
  PRODUCT_VERSION("product-version"),
  PREVIOUSLY_STARTED_PRODUCT_VERSION("previously-started-product-version");

  public static final String PREFIX = "bundle.";

  private final String name;

  BundleProperty(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public String getPrefixedName() {
    return PREFIX + name;
  }

  public static String constructDisableServiceProperty(String serviceId) {
    return constructDisableServiceProperty(serviceId, true);
  }

  /**
   * The property that switches a bundled service off, e.g. "disable.hub" or "bundle.disable.hub".
   */
  public static String constructDisableServiceProperty(String serviceId, boolean prefixed) {
    return (prefixed ? PREFIX : "") + "disable." + serviceId;
  }
}
