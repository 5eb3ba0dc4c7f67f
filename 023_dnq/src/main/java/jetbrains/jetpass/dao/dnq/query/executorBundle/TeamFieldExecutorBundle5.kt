/*
 * Exposes the transitiveUsers property reference of a project team as a value.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

internal val TeamFieldExecutorBundle5 =
    XdProjectTeam::transitiveUsers
