/*
 * Configures a string setting under a hub key and a jetpass key, then attaches a setter that
 * stores the value as the admin UUID.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

/**
 * Admin UUID, stored in the JetPass admin settings.
 */
class HubConfigurationParametersAdminUuid(val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {
  override fun invoke(receiver: ConfigurationParameterBuilder<String>) {
    receiver.key("jetbrains.hub.admin.uuid")
    receiver.key("jetbrains.jetpass.admin.uuid")
    // Passing this instance gives the setter its parameters.
    receiver.apply(HubConfigurationParametersAdminUuidSetter(this))
  }
}
