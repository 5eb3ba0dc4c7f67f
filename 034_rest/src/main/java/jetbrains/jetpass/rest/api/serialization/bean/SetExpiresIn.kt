/*
 * Stores the given Int, null included, in the JSON object's expires_in field.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.AccessTokenJSON

internal object SetExpiresIn : (AccessTokenJSON, Int?) -> Unit {
  override fun invoke(json: AccessTokenJSON, value: Int?) {
    json.expires_in = value
  }
}
