/*
 * Writes each received Int into the jetPass SMTP settings as the port, through the definition's
 * parameters.
 */
package jetbrains.hub.server.feature

internal class HubConfigurationParametersSmtpPortSetter(val definition: HubConfigurationParametersSmtpPort): (Int) -> Unit {
  override operator fun invoke(`it`: Int) {
    definition.parameters.jetPass.smtpSettings.port = `it`
  }
}
