// Stand-in for the bundle platform's SecureMode: how the bundle listens (plain HTTP or TLS), with
// the names used in properties and by the wizard's pages.
package com.jetbrains.service.util;

public enum SecureMode {
  DISABLE("disable"), TLS("tls");

  private final String name;

  SecureMode(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
