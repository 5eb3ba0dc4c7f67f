/*
 * Registers one throttling key and gives the builder no apply handler, so nothing is written into
 * HubConfigurationParameters. As an object, it holds no state.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

object LoginThrottlingEnabledParameter : (ConfigurationParameterBuilder<Boolean>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<Boolean>) {
        builder.key("jetbrains.hub.auth.login.throttling.enabled")
    }
}
