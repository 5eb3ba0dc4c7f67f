/*
 * Passes a nullable string to setUrl on an AvatarJSON, unchecked.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.AvatarJSON

internal object AvatarUrlSetter : Function2<AvatarJSON, String?, Unit> {
  override fun invoke(p1: AvatarJSON, p2: String?) {
    p1.setUrl(p2)
  }
}
