// Stand-in for the launcher's AppFiles: the folders of an installed application.
package com.jetbrains.launcher;

import java.io.File;

public class AppFiles {
  private final File appHome;

  public AppFiles(File appHome) {
    this.appHome = appHome;
  }

  public File getAppLibFolder() {
    return new File(appHome, "lib");
  }
}
