package com.jetbrains.bundle;

/**
 * How the bundle is installed: from a single JAR, whose data directory also holds its
 * configuration, or as a Docker image, whose directories are fixed by the image.
 */
public enum BundleInstallationType {
  /**
   * A switch over this type needs a case for each kind.
   */
  JAR, DOCKER
}
