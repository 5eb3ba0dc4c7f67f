/*
 * Passes the given found-user iterable, or null, straight to the foundUsers property of the auth
 * results JSON object.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.AuthFoundUserJSON
import jetbrains.jetpass.rest.dto.AuthResultsJSON

internal object SetFoundUsers : (AuthResultsJSON, Iterable<AuthFoundUserJSON>?) -> Unit {
  override fun invoke(json: AuthResultsJSON, value: Iterable<AuthFoundUserJSON>?) {
    json.foundUsers = value
  }
}
