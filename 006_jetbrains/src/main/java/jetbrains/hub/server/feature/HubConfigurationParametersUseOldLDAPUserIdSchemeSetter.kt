/*
 * Writes each received Boolean into `jetPass.auth.useOldLdapUserIdScheme`, through the
 * definition's parameters.
 */
package jetbrains.hub.server.feature

internal class HubConfigurationParametersUseOldLDAPUserIdSchemeSetter(val definition: HubConfigurationParametersUseOldLDAPUserIdScheme): (Boolean) -> Unit {
  override operator fun invoke(`it`: Boolean) {
    definition.parameters.jetPass.auth.useOldLdapUserIdScheme = `it`
  }
}
