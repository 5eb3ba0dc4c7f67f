/*
 * Declares the two configuration parameters that FeatureUpdater.update reads. Each stays a raw
 * string, null when unset, and is split into trimmed non-empty keys only there.
 */
package jetbrains.hub.server.feature

import javax.naming.InitialContext
import javax.servlet.ServletContext
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.stringParameter

/** Hub features switched on or off by the configuration: "jetbrains.hub.features.enabled" and ".disabled", comma-separated feature keys. */
class HubFeatureFlagConfigurationParameters(ic: InitialContext?, context: ServletContext?) : ConfigurationParameters(ic, context) {
    val enabledFeatures: String? by stringParameter("Hub features to enable (comma-separated keys)") { key("jetbrains.hub.features.enabled") }
    val disabledFeatures: String? by stringParameter("Hub features to disable (comma-separated keys)") { key("jetbrains.hub.features.disabled") }
}
