/*
 * Registers a single key on a Boolean builder and applies a setter that writes the value into the
 * jetPass auth settings for the old LDAP user-id scheme.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class HubConfigurationParametersUseOldLDAPUserIdScheme(val parameters: HubConfigurationParameters): (ConfigurationParameterBuilder<Boolean>) -> Unit {
  override operator fun invoke(builder: ConfigurationParameterBuilder<Boolean>) {
    builder.run {
      key("jetbrains.hub.auth.ldap.use-old-userid-scheme")
      // The setter receives this definition rather than `parameters`, so it reaches the auth
      // settings through it.
      apply(HubConfigurationParametersUseOldLDAPUserIdSchemeSetter(this@HubConfigurationParametersUseOldLDAPUserIdScheme))
    }
  }

}
