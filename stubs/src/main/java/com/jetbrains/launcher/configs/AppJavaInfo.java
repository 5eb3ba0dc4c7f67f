// Stand-in for the launcher's AppJavaInfo: the Java runtime an application is started with.
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.util.JavaUtil;

public class AppJavaInfo {
  private final JavaUtil.JavaVersion version;

  public AppJavaInfo(JavaUtil.JavaVersion version) {
    this.version = version;
  }

  public JavaUtil.JavaVersion getVersion() {
    return version;
  }
}
