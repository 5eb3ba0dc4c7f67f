/*
 * Reads the ID token from the token's data and may return null; the field query is unused.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import com.intellij.hub.auth.oauth2.token.AccessToken
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object AccessTokenIdToken : (AccessToken, FieldQuery) -> String? {
  override fun invoke(token: AccessToken, query: FieldQuery): String? {
    return token.data.idToken
  }
}
