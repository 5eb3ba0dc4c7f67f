/*
 * Configures a string setting under a hub key and a jetpass key, then attaches a setter that
 * stores the value as the admin name.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

/**
 * Admin name, stored in the JetPass admin settings.
 */
class HubConfigurationParametersAdminName(val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {
  override fun invoke(receiver: ConfigurationParameterBuilder<String>) {
    receiver.key("jetbrains.hub.admin.name")
    receiver.key("jetbrains.jetpass.admin.name")
    // Passing this instance gives the setter its parameters.
    receiver.apply(HubConfigurationParametersAdminNameSetter(this))
  }
}
