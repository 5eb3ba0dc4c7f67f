/*
 * Registers only the key of an integer login-throttling cooldown period parameter; without apply,
 * nothing is written into settings.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal object LoginThrottlingCooldownPeriodInSecondsConfig : (ConfigurationParameterBuilder<Int>) -> Unit {
    override fun invoke(builder: ConfigurationParameterBuilder<Int>) {
        builder.key("jetbrains.hub.auth.login.throttling.cooldown-period-sec")
    }
}
