/*
 * Reference to a team's groups link, used by TeamsContainingGroup for matching.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

internal val teamGroupsRef = XdProjectTeam::groups
