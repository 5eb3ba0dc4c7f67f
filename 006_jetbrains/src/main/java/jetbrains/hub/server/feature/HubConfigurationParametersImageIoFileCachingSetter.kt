package jetbrains.hub.server.feature

import jetbrains.jetpass.avatar.AvatarGenerator
import jetbrains.jetpass.avatar.ProjectIconGenerator

/**
 * Disables the memory cache of the avatar and project icon generators when set to true.
 */
object HubConfigurationParametersImageIoFileCachingSetter : (Boolean) -> Unit {
  /**
   * The flag is a global on both generators, so it affects every generator use in the process.
   */
  override fun invoke(enabled: Boolean) {
    AvatarGenerator.disableMemoryCache = enabled;
    ProjectIconGenerator.disableMemoryCache = enabled;
  }
}
