/*
 * Holds a property reference to the roles of an XdRootService entity.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdRootService

internal val RootServiceRoles = XdRootService::roles
