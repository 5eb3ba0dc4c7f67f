/*
 * Returns the access string of a Dashboard as a non-nullable String; the FieldQuery argument is
 * ignored.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.api.dashboard.Dashboard
import jetbrains.mps.webr.rpc.rest.json.runtime.fieldQuery.FieldQuery

internal object DashboardAccessGetter : Function2<Dashboard, FieldQuery, String> {
  override fun invoke(receiver: Dashboard, it: FieldQuery) = receiver.access
}
