/*
 * Registers three key names for the SMTP password on a String builder and applies a setter that
 * writes the value into the shared jetPass SMTP settings. It is the only SMTP definition here that
 * also sets the builder's `secureValueInLogs` flag.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class HubConfigurationParametersSmtpPassword(val parameters: HubConfigurationParameters): (ConfigurationParameterBuilder<String>) -> Unit {
  override operator fun invoke(builder: ConfigurationParameterBuilder<String>) {
    builder.run {
      key("jetbrains.hub.smtp.password", createChildParameters = false)
      key("jetbrains.jetpass.smtp.password", createChildParameters = false)
      key("smtpPassword")
      apply(HubConfigurationParametersSmtpPasswordSetter(this@HubConfigurationParametersSmtpPassword))
      // The flag is set on the same builder, after the keys and the setter have been added.
      secureValueInLogs = true
    }
  }

}
