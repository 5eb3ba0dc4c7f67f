/*
 * Returns the token's type string unchanged for serialization; the field query argument is not
 * consulted by this getter.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import com.intellij.hub.auth.oauth2.token.AccessToken
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object AccessTokenType : (AccessToken, FieldQuery) -> String {
  override fun invoke(token: AccessToken, query: FieldQuery): String {
    return token.type
  }
}
