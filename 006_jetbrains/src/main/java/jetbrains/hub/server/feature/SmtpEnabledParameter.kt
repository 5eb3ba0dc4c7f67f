/*
 * Registers the SMTP on/off flag under three Boolean keys. The delivered value is copied into
 * parameters.jetPass.smtpSettings.isEnabled.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class SmtpEnabledParameter(private val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<Boolean>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<Boolean>) {
        // Here the second argument to key is passed positionally as false rather than by name.
        builder.key("jetbrains.hub.smtp.enable", false)
        builder.key("jetbrains.jetpass.smtp.enable", false)
        builder.key("enableSmtp")
        builder.apply {
            parameters.jetPass.smtpSettings.isEnabled = it
        }
    }
}
