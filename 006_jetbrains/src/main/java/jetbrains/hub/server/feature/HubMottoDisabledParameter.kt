/*
 * Registers the motto-hiding flag under three Boolean keys. The delivered value is copied into
 * parameters.jetPass.publicSettings.isHubMottoHidden.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class HubMottoDisabledParameter(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<Boolean>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<Boolean>) {
        builder.key("jetbrains.hub.motto.disabled")
        builder.key("jetbrains.jetpass.motto.disabled")
        // Differs from the previous key only in the spelling moto, so both spellings are
        // registered.
        builder.key("jetbrains.jetpass.moto.disabled")
        builder.apply {
            parameters.jetPass.publicSettings.isHubMottoHidden = it
        }
    }
}
