/*
 * Binds an integer Jabber port parameter, registered under three keys, to the Jabber settings of
 * the shared parameters object.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class JabberPortConfig(val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<Int>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<Int>) {
        builder.key("jetbrains.hub.jabber.port", false)
        builder.key("jetbrains.jetpass.jabber.port", false)
        builder.key("jabberPort")
        // The callback stores each received port on the Jabber settings.
        builder.apply {
            parameters.jetPass.jabberSettings.port = it
        }
    }
}
