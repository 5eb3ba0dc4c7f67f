/*
 * Registers key names for the mail protocol on a String builder and applies a setter that
 * validates the value before it is stored. The third key is `mailProtocol`, not an smtp-prefixed
 * name.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class HubConfigurationParametersSmtpProtocol(val parameters: HubConfigurationParameters): (ConfigurationParameterBuilder<String>) -> Unit {
  override operator fun invoke(builder: ConfigurationParameterBuilder<String>) {
    builder.run {
      key("jetbrains.hub.smtp.protocol", createChildParameters = false)
      key("jetbrains.jetpass.smtp.protocol", createChildParameters = false)
      // This name breaks the smtp-prefixed pattern used by the other SMTP definitions.
      key("mailProtocol")
      apply(HubConfigurationParametersSmtpProtocolSetter(this@HubConfigurationParametersSmtpProtocol))
    }
  }

}
