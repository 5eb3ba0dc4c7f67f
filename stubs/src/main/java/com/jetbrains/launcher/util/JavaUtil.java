// Stand-in for the launcher's JavaUtil: the version of a Java runtime.
package com.jetbrains.launcher.util;

public final class JavaUtil {
  private JavaUtil() {
  }

  public static class JavaVersion {
    private final String version;
    private final String runtimeVersion;

    public JavaVersion(String version, String runtimeVersion) {
      this.version = version;
      this.runtimeVersion = runtimeVersion;
    }

    /**
     * The runtime this program runs on.
     */
    public static JavaVersion current() {
      return new JavaVersion(System.getProperty("java.version"), System.getProperty("java.runtime.version"));
    }

    public String getVersion() {
      return version;
    }

    public String getRuntimeVersion() {
      return runtimeVersion;
    }
  }
}
