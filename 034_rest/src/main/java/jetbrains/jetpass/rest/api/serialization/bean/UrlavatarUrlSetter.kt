/*
 * Function object that passes a nullable URL string to an UrlavatarJSON through setUrl.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.UrlavatarJSON

internal object UrlavatarUrlSetter : Function2<UrlavatarJSON, String?, Unit> {
  override fun invoke(b : UrlavatarJSON, v : kotlin.String?) {
    b.setUrl(v)
  }
}
