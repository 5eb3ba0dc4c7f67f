/*
 * Forwards each received String path to `localeManager.setCustomLocalesLocation`, through the
 * definition's parameters.
 */
package jetbrains.hub.server.feature

internal class HubConfigurationParametersThirdPartyTranslationsDirectorySetter(val definition: HubConfigurationParametersThirdPartyTranslationsDirectory): (String) -> Unit {
  override operator fun invoke(`it`: String) {
    definition.parameters.localeManager.setCustomLocalesLocation(`it`)
  }
}
