/*
 * Holds a property reference to the roles of an XdService entity.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdService

internal val ServiceRoles = XdService::roles
