/*
 * Configures a string setting under both a hub key and a jetpass key, and attaches a setter that
 * writes the value into the admin email.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

/**
 * Admin email address, stored in the JetPass admin settings.
 */
class HubConfigurationParametersAdminEmail(val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {
  override fun invoke(receiver: ConfigurationParameterBuilder<String>) {
    receiver.key("jetbrains.hub.admin.email")
    receiver.key("jetbrains.jetpass.admin.email")
    // The setter reaches the shared parameters through this instance.
    receiver.apply(HubConfigurationParametersAdminEmailSetter(this))
  }
}
