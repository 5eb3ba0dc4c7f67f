/*
 * Configures a string setting under one key only, and attaches a setter that stores the value as
 * the default base URL.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class HubConfigurationParametersHubBaseUrl(val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {
  override fun invoke(receiver: ConfigurationParameterBuilder<String>) {
    receiver.key("jetbrains.hub.base-url")
    // The setter reaches the base URL configuration through this instance.
    receiver.apply(HubConfigurationParametersHubBaseUrlSetter(this))
  }
}
