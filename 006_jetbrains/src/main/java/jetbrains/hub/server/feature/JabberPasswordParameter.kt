/*
 * Registers the Jabber password String under three keys and stores the value in
 * parameters.jetPass.jabberSettings.password. It is the only parameter here that also sets
 * secureValueInLogs.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class JabberPasswordParameter(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.jabber.password", hidden = false)
        builder.key("jetbrains.jetpass.jabber.password", hidden = false)
        builder.key("jabberPassword")
        builder.apply {
            parameters.jetPass.jabberSettings.password = it
        }
        // Set on the builder after apply within the same invoke call, marking this value for
        // secure handling in logs.
        builder.secureValueInLogs = true
    }
}
