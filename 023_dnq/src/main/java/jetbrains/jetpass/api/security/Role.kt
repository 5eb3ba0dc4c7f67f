package jetbrains.jetpass.api.security

import jetbrains.jetpass.api.IdItem

/**
 * A named set of permissions.
 */
interface Role : IdItem {
    val key: String
    val name: String
    /**
     * Only the listed permissions; the ones they imply hang off each Permission.
     */
    val permissions: Iterable<Permission>
}
