/*
 * Reference to a project role's role property, used by TeamsOfRole to filter.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole

internal val roleOfProjectRole = XdProjectRole::role
