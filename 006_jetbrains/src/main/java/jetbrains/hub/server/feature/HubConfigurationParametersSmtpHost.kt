/*
 * Registers three key names for the SMTP host on a String builder. It then applies a setter that
 * writes the value into the shared jetPass SMTP settings.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class HubConfigurationParametersSmtpHost(val parameters: HubConfigurationParameters): (ConfigurationParameterBuilder<String>) -> Unit {
  override operator fun invoke(builder: ConfigurationParameterBuilder<String>) {
    builder.run {
      key("jetbrains.hub.smtp.host", createChildParameters = false)
      key("jetbrains.jetpass.smtp.host", createChildParameters = false)
      key("smtpHost")
      // The setter receives this definition rather than `parameters`, so it reaches the settings
      // through it.
      apply(HubConfigurationParametersSmtpHostSetter(this@HubConfigurationParametersSmtpHost))
    }
  }

}
