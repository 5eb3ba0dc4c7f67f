// Stand-in for the launcher's PluginContext: what the launcher hands its plug-ins; the plug-ins
// here read nothing from it.
package com.jetbrains.launcher.plugins;

public class PluginContext {
}
