/*
 * Yields true only when an AuthHubCredentials has a null error and false otherwise; the FieldQuery
 * argument is ignored.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.api.authority.login.AuthHubCredentials
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object CreateHubDetailsNoErrorCheck : Function2<AuthHubCredentials, FieldQuery, Boolean> {
  override fun invoke(receiver: AuthHubCredentials, it: FieldQuery) = (receiver.error == null)
}
