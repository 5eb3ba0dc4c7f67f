/*
 * Function object that passes a nullable implicit flag to a UserGroupJSON through setImplicit, as
 * a two-argument setter.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.UserGroupJSON

internal object UserGroupImplicitSetter : Function2<UserGroupJSON, Boolean?, Unit> {
  override fun invoke(b : UserGroupJSON, v : kotlin.Boolean?) {
    b.setImplicit(v)
  }
}
