/*
 * Stateless getter that returns the token's encoded string form; the field query argument is never
 * read.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import com.intellij.hub.auth.oauth2.token.AccessToken
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object AccessTokenEncode : (AccessToken, FieldQuery) -> String {
  override fun invoke(token: AccessToken, query: FieldQuery): String {
    return token.encode()
  }
}
