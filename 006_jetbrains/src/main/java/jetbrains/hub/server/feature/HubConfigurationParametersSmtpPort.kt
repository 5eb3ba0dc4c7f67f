/*
 * Registers three key names for the SMTP port on a builder typed `Int`, so the applied setter
 * receives an Int. The setter writes that value into the jetPass SMTP settings.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class HubConfigurationParametersSmtpPort(val parameters: HubConfigurationParameters): (ConfigurationParameterBuilder<Int>) -> Unit {
  override operator fun invoke(builder: ConfigurationParameterBuilder<Int>) {
    builder.run {
      key("jetbrains.hub.smtp.port", createChildParameters = false)
      key("jetbrains.jetpass.smtp.port", createChildParameters = false)
      key("smtpPort")
      // The setter receives this definition rather than `parameters`, so it reaches the settings
      // through it.
      apply(HubConfigurationParametersSmtpPortSetter(this@HubConfigurationParametersSmtpPort))
    }
  }

}
