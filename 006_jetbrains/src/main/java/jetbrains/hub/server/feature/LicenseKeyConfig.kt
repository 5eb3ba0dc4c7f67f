/*
 * Binds a string license-key parameter, registered under three keys, to the license settings of
 * the shared parameters object.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class LicenseKeyConfig(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.license.key", false)
        builder.key("jetbrains.jetpass.license.key", false)
        builder.key("jetbrains.jetpass.licenseKey")
        // The callback reads jetPass once and branches on isHostedInstance.
        builder.apply {
            val app = parameters.jetPass
            // hosted instances keep their license settings untouched
            if (!app.isHostedInstance) {
                // Only non-hosted instances store the key; on a hosted instance the received value
                // is dropped.
                app.licenseSettings.licenseKey = it
            }
        }
    }
}
