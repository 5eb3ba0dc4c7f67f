package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

/**
 * Admin password, stored in the JetPass admin settings. Its value is masked in logs.
 */
class HubConfigurationParametersAdminPassword(val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {
  /**
   * Both the Hub and the JetPass key map to this one admin password parameter.
   */
  override fun invoke(receiver: ConfigurationParameterBuilder<String>) {
    receiver.key("jetbrains.hub.admin.password")
    receiver.key("jetbrains.jetpass.admin.password")
    receiver.apply(HubConfigurationParametersAdminPasswordSetter(this))
    // Masks the value whenever this parameter is logged, since it holds the admin password.
    receiver.secureValueInLogs = true
  }
}
