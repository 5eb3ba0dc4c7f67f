/*
 * Registers four key names for the database folder location on a String builder; unlike the SMTP
 * definitions in this package, it applies no setter and keeps no state of its own.
 */
package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

internal object HubConfigurationParametersPathToTheFolderWithDatabaseFiles : (ConfigurationParameterBuilder<String>) -> Unit {
  override operator fun invoke(builder: ConfigurationParameterBuilder<String>) {
    builder.run {
      key("jetbrains.hub.database.location")
      key("jetbrains.jetpass.database.location")
      // Only these last two keys override builder defaults by passing explicit flags; the first
      // two keys use the defaults.
      key("jetbrains.jetpass.hosted.database.location", createChildParameters = false, trimDotAtEnd = false)
      key("database.location", useAsPrefix = false, trimDotAtEnd = false)
    }
  }

}
