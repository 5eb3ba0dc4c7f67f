package jetbrains.hub.server.feature

import jetbrains.mps.webr.configuration.parameters.runtime.parameter.ConfigurationParameterBuilder

/**
 * Disables the memory cache of the avatar and project icon generators when set to true.
 */
object HubConfigurationParametersImageIoFileCaching : (ConfigurationParameterBuilder<Boolean>) -> Unit {
  /**
   * True disables the memory cache of both generators; false leaves it on.
   */
  override fun invoke(receiver: ConfigurationParameterBuilder<Boolean>) {
    receiver.key("jetbrains.hub.avatars.memoryCache.disabled")
    receiver.apply(HubConfigurationParametersImageIoFileCachingSetter)
  }
}
