/*
 * Returns the hashedCoreCredentials of a HierarchicalAuthResults, typed by the Function1 signature
 * as AuthHubCredentials, which may be null.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.api.authority.login.AuthHubCredentials
import jetbrains.jetpass.api.authority.login.HierarchicalAuthResults

internal object AuthResultsHashedCoreCredentialsGetter : Function1<HierarchicalAuthResults, AuthHubCredentials?> {
  override fun invoke(receiver: HierarchicalAuthResults) = receiver.hashedCoreCredentials
}
