/*
 * Writes the incoming string to the default base URL held in the owner's parameters.
 */
package jetbrains.hub.server.feature

class HubConfigurationParametersHubBaseUrlSetter(val owner: HubConfigurationParametersHubBaseUrl) : (String) -> Unit {
  override fun invoke(value: String) {
    owner.parameters.hostToBaseUrlConfiguration.defaultBaseUrl = value;
  }
}
