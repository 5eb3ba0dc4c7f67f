/*
 * Registers three key names for the SMTP sender address on a String builder. It then applies a
 * setter that writes the value into the shared jetPass SMTP settings.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class HubConfigurationParametersSmtpFrom(val parameters: HubConfigurationParameters): (ConfigurationParameterBuilder<String>) -> Unit {
  override operator fun invoke(builder: ConfigurationParameterBuilder<String>) {
    builder.run {
      key("jetbrains.hub.smtp.from", createChildParameters = false)
      key("jetbrains.jetpass.smtp.from", createChildParameters = false)
      key("smtpFrom")
      // The setter receives this definition rather than `parameters`, so it reaches the settings
      // through it.
      apply(HubConfigurationParametersSmtpFromSetter(this@HubConfigurationParametersSmtpFrom))
    }
  }

}
