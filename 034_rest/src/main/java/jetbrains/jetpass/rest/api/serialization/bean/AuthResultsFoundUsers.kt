/*
 * Returns the foundUsers of a HierarchicalAuthResults as an Iterable, through a two-argument
 * function whose second argument is never read.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.api.authority.login.FoundUser
import jetbrains.jetpass.api.authority.login.HierarchicalAuthResults
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object AuthResultsFoundUsers : Function2<HierarchicalAuthResults, FieldQuery, Iterable<@JvmWildcard FoundUser>> {
  override fun invoke(receiver: HierarchicalAuthResults, it: FieldQuery): Iterable<FoundUser> = receiver.foundUsers
}
