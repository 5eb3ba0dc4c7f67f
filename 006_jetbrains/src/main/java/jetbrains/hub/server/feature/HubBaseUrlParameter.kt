/*
 * Registers the base URL String setting under three keys. The value goes through a setter object
 * built over the same HubConfigurationParameters.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

class HubBaseUrlParameter(val parameters: HubConfigurationParameters) : (ConfigurationParameterBuilder<String>) -> Unit {

    override fun invoke(builder: ConfigurationParameterBuilder<String>) {
        builder.key("jetbrains.hub.baseurl")
        builder.key("jetbrains.jetpass.baseurl")
        builder.key("baseUrl", noDoc = false)
        // No inline lambda here: the wrapped setter object performs the write instead.
        builder.apply(HubConfigurationParametersHubBaseUrlSetter(HubConfigurationParametersHubBaseUrl(parameters)))
    }
}
