package jetbrains.jetpass.api.security.access

import jetbrains.jetpass.api.authority.UserGroup

/**
 * The role came through a group; group is null when the caller may not read it.
 */
interface GroupProjectRoleSource : ProjectRoleSource {
    /**
     * A null group hides only the group; the source still counts.
     */
    val group: UserGroup?
}
