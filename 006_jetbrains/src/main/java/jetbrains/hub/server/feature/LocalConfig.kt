/*
 * Binds a string locale parameter, registered under three keys, to the public settings of the
 * shared parameters object.
 */
package jetbrains.hub.server.feature

import jetbrains.jetpass.pojo.api.settings.LocaleImpl
import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class LocalConfig(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        // These keys use the one-argument key call, unlike the two-argument calls with false in
        // the other configs.
        builder.key("jetbrains.hub.locale")
        builder.key("jetbrains.jetpass.locale")
        builder.key("jetbrains.jetpass.language")
        builder.apply {
            // Each received string is wrapped in a new LocaleImpl.
            parameters.jetPass.publicSettings.locale = LocaleImpl(it)
        }
    }
}
