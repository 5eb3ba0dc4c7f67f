/*
 * Binds a string Jabber server parameter, registered under three keys, to the Jabber settings of
 * the shared parameters object.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class JabberServerConfig(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.jabber.server", false)
        builder.key("jetbrains.jetpass.jabber.server", false)
        builder.key("jabberServer")
        // The callback writes the received string into the host field.
        builder.apply {
            parameters.jetPass.jabberSettings.host = it
        }
    }
}
