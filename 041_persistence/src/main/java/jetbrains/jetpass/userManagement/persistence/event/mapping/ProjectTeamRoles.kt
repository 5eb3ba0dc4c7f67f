/*
 * Holds a property reference to the roles of an XdProjectTeam entity.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

internal val ProjectTeamRoles = XdProjectTeam::roles
