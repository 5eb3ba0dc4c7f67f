/*
 * Writes the given refresh token value, null included, into refresh_token on the JSON object.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.AccessTokenJSON

internal object SetRefreshToken : (AccessTokenJSON, String?) -> Unit {
  override fun invoke(json: AccessTokenJSON, value: String?) {
    json.refresh_token = value
  }
}
