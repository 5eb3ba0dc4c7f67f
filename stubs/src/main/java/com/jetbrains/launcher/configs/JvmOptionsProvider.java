// Stand-in for the launcher's JvmOptionsProvider: a plug-in that adds JVM options for the
// application the launcher starts.
package com.jetbrains.launcher.configs;

import com.jetbrains.launcher.AppFiles;
import com.jetbrains.launcher.plugins.PluginContext;

import java.util.List;

public interface JvmOptionsProvider {
  List<String> getJvmOptions(PluginContext context, AppJavaInfo appJavaInfo, AppFiles appFiles);
}
