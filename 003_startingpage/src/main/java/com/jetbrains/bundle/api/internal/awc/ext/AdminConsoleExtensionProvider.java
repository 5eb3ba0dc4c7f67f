/*
 * Holds the one AdminConsoleExtension the product sets, in a static volatile field so that a set
 * on one thread is seen by readers on others. The getter throws IllegalStateException until a set
 * has happened.
 */
package com.jetbrains.bundle.api.internal.awc.ext;

/**
 * Hands the product's admin console extension to the admin console.
 */
public final class AdminConsoleExtensionProvider {
  private static volatile AdminConsoleExtension extension;

  private AdminConsoleExtensionProvider() {
  }

  public static AdminConsoleExtension getAdminConsoleExtension() {
    if (extension == null) {
      throw new IllegalStateException("No admin console extension is set");
    }
    return extension;
  }

  public static void setAdminConsoleExtension(AdminConsoleExtension adminConsoleExtension) {
    extension = adminConsoleExtension;
  }
}
