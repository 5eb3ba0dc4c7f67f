/*
 * Binds a string license-name parameter, registered under three keys, to the shared parameters
 * object, routed by hosting mode.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class LicenseNameConfig(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.license.name", false)
        builder.key("jetbrains.jetpass.license.name", false)
        builder.key("jetbrains.jetpass.licenseName")
        builder.apply {
            val app = parameters.jetPass
            // Non-hosted instances store the name in licenseSettings, while hosted instances pass
            // it to setHostedLicenseName, so the value is kept in both modes.
            if (!app.isHostedInstance) {
                app.licenseSettings.licenseName = it
            } else {
                app.setHostedLicenseName(it)
            }
        }
    }
}
