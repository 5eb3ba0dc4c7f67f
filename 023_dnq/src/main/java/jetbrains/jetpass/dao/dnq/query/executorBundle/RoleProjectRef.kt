/*
 * Reference to a project role's project, used by TeamsForUser to reach projects.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole

internal val roleProjectRef = XdProjectRole::project
