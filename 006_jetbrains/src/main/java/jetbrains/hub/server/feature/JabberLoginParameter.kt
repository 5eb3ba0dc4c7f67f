/*
 * Registers the Jabber login String under three keys. The delivered value is copied into
 * parameters.jetPass.jabberSettings.login.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class JabberLoginParameter(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.jabber.login", hidden = false)
        builder.key("jetbrains.jetpass.jabber.login", hidden = false)
        // The short key omits hidden = false, unlike the two dotted keys above.
        builder.key("jabberLogin")
        builder.apply {
            parameters.jetPass.jabberSettings.login = it
        }
    }
}
