/*
 * Function object that passes a nullable name string to a VcsUserNameJSON through setName, as a
 * two-argument setter.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.VcsUserNameJSON

internal object VcsUserNameNameSetter : Function2<VcsUserNameJSON, String?, Unit> {
  override fun invoke(b : VcsUserNameJSON, v : kotlin.String?) {
    b.setName(v)
  }
}
