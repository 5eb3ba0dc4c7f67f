/*
 * Registers the Jabber on/off flag under three Boolean keys. The delivered value is stored in
 * parameters.jetPass.jabberSettings.isEnabled.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class JabberEnabledParameter(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<Boolean>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<Boolean>) {
        builder.key("jetbrains.hub.jabber.enable", hidden = false)
        builder.key("jetbrains.jetpass.jabber.enable", hidden = false)
        // This short key is the only one here registered without hidden = false, so it gets
        // whatever default key declares.
        builder.key("enableJabber")
        builder.apply {
            parameters.jetPass.jabberSettings.isEnabled = it
        }
    }
}
