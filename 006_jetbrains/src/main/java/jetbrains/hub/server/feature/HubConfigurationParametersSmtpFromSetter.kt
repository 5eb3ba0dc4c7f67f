/*
 * Writes each received String into the jetPass SMTP settings as the sender address, through the
 * definition's parameters.
 */
package jetbrains.hub.server.feature

internal class HubConfigurationParametersSmtpFromSetter(val definition: HubConfigurationParametersSmtpFrom): (String) -> Unit {
  override operator fun invoke(`it`: String) {
    definition.parameters.jetPass.smtpSettings.from = `it`
  }
}
