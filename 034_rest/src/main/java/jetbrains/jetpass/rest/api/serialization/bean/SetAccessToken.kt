/*
 * Stores the given value, null included, in the JSON object's access_token field.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.AccessTokenJSON

internal object SetAccessToken : (AccessTokenJSON, String?) -> Unit {
  override fun invoke(json: AccessTokenJSON, value: String?) {
    json.access_token = value
  }
}
