/*
 * Function object that passes a nullable queried singleton flag to a UserGroupJSON through
 * setQueriedSingleton, as a two-argument setter.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.UserGroupJSON

internal object UserGroupQueriedSingletonSetter : Function2<UserGroupJSON, Boolean?, Unit> {
  override fun invoke(b : UserGroupJSON, v : kotlin.Boolean?) {
    b.setQueriedSingleton(v)
  }
}
