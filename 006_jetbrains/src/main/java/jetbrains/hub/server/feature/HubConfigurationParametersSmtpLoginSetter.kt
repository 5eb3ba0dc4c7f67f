/*
 * Writes each received String into the jetPass SMTP settings as the login, through the
 * definition's parameters.
 */
package jetbrains.hub.server.feature

internal class HubConfigurationParametersSmtpLoginSetter(val definition: HubConfigurationParametersSmtpLogin): (String) -> Unit {
  override operator fun invoke(`it`: String) {
    definition.parameters.jetPass.smtpSettings.login = `it`
  }
}
