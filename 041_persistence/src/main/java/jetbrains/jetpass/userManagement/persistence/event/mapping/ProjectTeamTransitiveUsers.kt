/*
 * Holds a property reference to transitiveUsers of an XdProjectTeam entity.
 */
package jetbrains.jetpass.userManagement.persistence.event.mapping

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

internal val ProjectTeamTransitiveUsers = XdProjectTeam::transitiveUsers
