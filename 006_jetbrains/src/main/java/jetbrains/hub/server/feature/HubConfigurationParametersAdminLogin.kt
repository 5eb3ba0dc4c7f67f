/*
 * Configures a string setting under a hub key and a jetpass key, then attaches a setter that
 * stores the value as the admin login.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

/**
 * Admin login, stored in the JetPass admin settings.
 */
class HubConfigurationParametersAdminLogin(val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {
  override fun invoke(receiver: ConfigurationParameterBuilder<String>) {
    receiver.key("jetbrains.hub.admin.login")
    receiver.key("jetbrains.jetpass.admin.login")
    // Passing this instance gives the setter its parameters.
    receiver.apply(HubConfigurationParametersAdminLoginSetter(this))
  }
}
