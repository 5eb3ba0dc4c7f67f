/*
 * Writes each received String into the jetPass SMTP settings as the password, through the
 * definition's parameters.
 */
package jetbrains.hub.server.feature

internal class HubConfigurationParametersSmtpPasswordSetter(val definition: HubConfigurationParametersSmtpPassword): (String) -> Unit {
  override operator fun invoke(`it`: String) {
    definition.parameters.jetPass.smtpSettings.password = `it`
  }
}
