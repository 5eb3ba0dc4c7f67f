/*
 * Holds a property reference to the users of an XdProjectTeam entity.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

internal val ProjectTeamUsers = XdProjectTeam::users
