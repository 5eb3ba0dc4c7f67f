/*
 * Registers three key names for a custom translations folder on a String builder. None of these
 * keys pass `createChildParameters`, unlike the SMTP keys. The applied setter hands the value to
 * the locale manager instead of jetPass.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal class HubConfigurationParametersThirdPartyTranslationsDirectory(val parameters: HubConfigurationParameters): (ConfigurationParameterBuilder<String>) -> Unit {
  override operator fun invoke(builder: ConfigurationParameterBuilder<String>) {
    builder.run {
      key("jetbrains.hub.translation.custom.folder")
      key("jetbrains.jetpass.translation.custom.folder")
      key("jetbrains.mps.webr.i18n.custom-translations")
      // The setter receives this definition rather than `parameters`, so it reaches the locale
      // manager through it.
      apply(HubConfigurationParametersThirdPartyTranslationsDirectorySetter(this@HubConfigurationParametersThirdPartyTranslationsDirectory))
    }
  }

}
