/*
 * Single shared marker for roles assigned directly to a holder.
 */
package jetbrains.jetpass.dao.dnq.api.security.access

import jetbrains.jetpass.api.security.access.OwnProjectRoleSource

object JetPassOwnProjectRoleSource : OwnProjectRoleSource
