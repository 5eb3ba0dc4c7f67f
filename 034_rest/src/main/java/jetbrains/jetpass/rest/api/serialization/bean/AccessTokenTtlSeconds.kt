/*
 * Returns the token's ttlSeconds value as an Int; the field query argument is not read by this
 * getter.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import com.intellij.hub.auth.oauth2.token.AccessToken
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object AccessTokenTtlSeconds : (AccessToken, FieldQuery) -> Int {
  override fun invoke(token: AccessToken, query: FieldQuery): Int {
    return token.ttlSeconds
  }
}
