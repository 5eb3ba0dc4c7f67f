/*
 * Registers the Jabber SASL flag under three Boolean keys. The delivered value is copied into
 * parameters.jetPass.jabberSettings.isSaslEnabled.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class JabberSaslEnabledParameter(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<Boolean>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<Boolean>) {
        builder.key("jetbrains.hub.jabber.sasl.enable", hidden = false)
        builder.key("jetbrains.jetpass.jabber.sasl.enable", hidden = false)
        // The short key omits hidden = false, unlike the dotted keys above.
        builder.key("jabberSASLEnabled")
        builder.apply {
            parameters.jetPass.jabberSettings.isSaslEnabled = it
        }
    }
}
