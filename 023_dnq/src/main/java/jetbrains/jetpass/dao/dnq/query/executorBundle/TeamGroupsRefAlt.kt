/*
 * A second reference to a team's groups link, the same as teamGroupsRef.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

internal val teamGroupsRefAlt = XdProjectTeam::groups
