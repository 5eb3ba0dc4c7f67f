@file:JvmName("JetPassProjectTeamKt")

package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.dnq.legacyTransactional

/**
 * Converts to the group that has content of the current team
 */
fun JetPassProjectTeam.toTeamGroup(): JetPassTeamAsGroup = legacyTransactional {
    // Shares this team's entity, so the group view reads the same stored data as the team.
    JetPassTeamAsGroup(xd, container)
}
