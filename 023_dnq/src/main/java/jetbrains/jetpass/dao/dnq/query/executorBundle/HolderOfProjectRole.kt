/*
 * Reference to the holder property of a project role, used by TeamsOfRole.
 */
package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProjectRole

internal val holderOfProjectRole = XdProjectRole::holder
