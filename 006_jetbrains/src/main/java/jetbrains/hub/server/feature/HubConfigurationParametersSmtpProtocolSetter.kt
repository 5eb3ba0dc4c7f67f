/*
 * Converts the received String to an `SMTPSettings.Protocol` through `fromName` and writes it into
 * the jetPass SMTP settings only when that lookup returns non-null.
 */
package jetbrains.hub.server.feature

import jetbrains.jetpass.api.settings.SMTPSettings

internal class HubConfigurationParametersSmtpProtocolSetter(val definition: HubConfigurationParametersSmtpProtocol): (String) -> Unit {
  override operator fun invoke(`it`: String) {
    val protocol = SMTPSettings.Protocol.fromName(`it`)
    // unknown protocol names leave the setting unchanged
    if ((protocol != null)) {
      // Stores the matched protocol's own name rather than the raw input string.
      definition.parameters.jetPass.smtpSettings.protocol = protocol.getName()
    }
  }
}
