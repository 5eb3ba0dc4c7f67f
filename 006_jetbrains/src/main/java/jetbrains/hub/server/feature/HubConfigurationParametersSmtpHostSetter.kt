/*
 * Writes each received String into the jetPass SMTP settings as the host, through the definition's
 * parameters.
 */
package jetbrains.hub.server.feature

internal class HubConfigurationParametersSmtpHostSetter(val definition: HubConfigurationParametersSmtpHost): (String) -> Unit {
  override operator fun invoke(`it`: String) {
    definition.parameters.jetPass.smtpSettings.host = `it`
  }
}
