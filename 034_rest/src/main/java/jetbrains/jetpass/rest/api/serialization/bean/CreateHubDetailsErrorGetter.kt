/*
 * Reads the nullable error string of an AuthHubCredentials; the FieldQuery argument plays no part
 * in the result.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.api.authority.login.AuthHubCredentials
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object CreateHubDetailsErrorGetter : Function2<AuthHubCredentials, FieldQuery, String?> {
  override fun invoke(receiver: AuthHubCredentials, it: FieldQuery) = receiver.error
}
