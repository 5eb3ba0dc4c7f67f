/*
 * Exposes the project link of a project team as a property reference value.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectTeam

internal val TeamFieldExecutorBundleSortByProjectName2Sort1 =
    XdProjectTeam::project
