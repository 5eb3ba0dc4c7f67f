/*
 * Returns the refresh token ID of an access token for serialization; the query argument is
 * ignored.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import com.intellij.hub.auth.oauth2.token.AccessToken
import com.intellij.hub.auth.oauth2.token.RefreshToken
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object AccessTokenRefreshTokenId : (AccessToken, FieldQuery) -> String? {
  override fun invoke(token: AccessToken, query: FieldQuery): String? {
    // Tokens that are not a RefreshToken give null here.
    return (token as? RefreshToken)?.refreshTokenID
  }
}
