/*
 * Returns the noUserAttempts Iterable of a HierarchicalAuthResults.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.api.authority.login.AuthAttempt
import jetbrains.jetpass.api.authority.login.HierarchicalAuthResults
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object AuthResultsNoUserAttemptsGetter : Function2<HierarchicalAuthResults, FieldQuery, Iterable<@JvmWildcard AuthAttempt>> {
  /**
   * The FieldQuery parameter is ignored, so every query gets the same noUserAttempts value from
   * the receiver.
   */
  override fun invoke(receiver: HierarchicalAuthResults, it: FieldQuery): Iterable<AuthAttempt> = receiver.noUserAttempts
}
