/*
 * Joins the token's scope entries with single spaces, so read and write become "read write"; the
 * query is unused.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import com.intellij.hub.auth.oauth2.token.AccessToken
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object AccessTokenScopeText : (AccessToken, FieldQuery) -> String {
  override fun invoke(token: AccessToken, query: FieldQuery): String {
    return token.scope.joinToString(" ")
  }
}
