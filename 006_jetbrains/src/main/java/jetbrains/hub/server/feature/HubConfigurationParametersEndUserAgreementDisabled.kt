package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

/**
 * If it is true, the end user agreement in the public settings is disabled.
 */
class HubConfigurationParametersEndUserAgreementDisabled(val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<Boolean>) -> Unit {
  /**
   * True disables the end user agreement; false leaves the current settings as they are.
   */
  override fun invoke(receiver: ConfigurationParameterBuilder<Boolean>) {
    receiver.key("jetbrains.hub.end-user-agreement.disabled")
    receiver.apply(HubConfigurationParametersEndUserAgreementDisabledSetter(this))
  }
}
