/*
 * Binds a string Jabber service-name parameter, registered under three keys, to the Jabber
 * settings held by the shared parameters object.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class JabberServiceNameConfig(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.jabber.service.name", false)
        builder.key("jetbrains.jetpass.jabber.service.name", false)
        builder.key("jabberServiceName")
        // The callback overwrites serviceName with each received value.
        builder.apply {
            parameters.jetPass.jabberSettings.serviceName = it
        }
    }
}
