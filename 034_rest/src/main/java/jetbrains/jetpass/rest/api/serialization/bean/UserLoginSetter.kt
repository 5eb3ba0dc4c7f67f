/*
 * Function object that passes a nullable login string to a UserJSON through setLogin.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.UserJSON

internal object UserLoginSetter : Function2<UserJSON, String?, Unit> {
  override fun invoke(b : UserJSON, v : kotlin.String?) {
    b.setLogin(v)
  }
}
