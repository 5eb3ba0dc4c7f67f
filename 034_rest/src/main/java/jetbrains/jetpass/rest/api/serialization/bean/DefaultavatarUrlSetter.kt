/*
 * Passes a nullable string to setUrl on a DefaultavatarJSON, without any check or conversion.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.DefaultavatarJSON

internal object DefaultavatarUrlSetter : Function2<DefaultavatarJSON, String?, Unit> {
  override fun invoke(p1: DefaultavatarJSON, p2: String?) {
    p1.setUrl(p2)
  }
}
