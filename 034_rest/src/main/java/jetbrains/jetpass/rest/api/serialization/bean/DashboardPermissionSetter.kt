/*
 * Sets the permission property of a DashboardJSON to a nullable string, unchanged.
 */
package jetbrains.jetpass.rest.api.serialization.bean

import jetbrains.jetpass.rest.dto.DashboardJSON

internal object DashboardPermissionSetter : Function2<DashboardJSON, String?, Unit> {
  override fun invoke(p1: DashboardJSON, p2: String?) {
    p1.permission = p2
  }
}
