package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

/**
 * If it is true, users can login into Hub without verification of their emails.
 * Switch off blocking of login until user's email to be verified explicitly.
 */
class HubConfigurationParametersBlockingOfNotVerifiedAccountsDisabled(val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<Boolean>) -> Unit {
  /**
   * One key only, and its value is a Boolean: true disables blocking of not verified accounts.
   */
  override fun invoke(receiver: ConfigurationParameterBuilder<Boolean>) {
    receiver.key("jetbrains.hub.block-not-verified-accounts.disabled")
    receiver.apply(HubConfigurationParametersBlockingOfNotVerifiedAccountsDisabledSetter(this))
  }
}
