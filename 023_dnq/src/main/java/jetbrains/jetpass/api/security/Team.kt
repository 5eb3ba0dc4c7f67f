package jetbrains.jetpass.api.security

import jetbrains.jetpass.api.authority.User

/**
 * Users working on a set of projects.
 */
interface Team {
    val projects: Iterable<Project>
    val users: Iterable<User>

    /**
     * Both totals are nullable; do not read null as zero.
     */
    fun getGroupsTotal(): Int?

    fun getUsersTotal(): Int?
}
