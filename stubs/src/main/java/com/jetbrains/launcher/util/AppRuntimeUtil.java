// Stand-in for the launcher's AppRuntimeUtil: turns extra library folders (relative to the
// application's lib folder) into the JVM option the application's class loader reads.
package com.jetbrains.launcher.util;

import java.io.File;

public final class AppRuntimeUtil {
  public static final String EXTRA_LIB_DIRS_PROPERTY = "launcher.extra.lib.dirs";

  private AppRuntimeUtil() {
  }

  public static String extraLibDirsToJvmOption(String[] dirs) {
    return "-D" + EXTRA_LIB_DIRS_PROPERTY + "=" + String.join(File.pathSeparator, dirs);
  }
}
