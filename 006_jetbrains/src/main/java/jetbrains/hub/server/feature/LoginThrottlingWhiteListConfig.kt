/*
 * Registers only the key of a string login-throttling white-list parameter; without apply, nothing
 * is written into settings.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal object LoginThrottlingWhiteListConfig : (ConfigurationParameterBuilder<String>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.auth.login.throttling.white-list")
    }
}
