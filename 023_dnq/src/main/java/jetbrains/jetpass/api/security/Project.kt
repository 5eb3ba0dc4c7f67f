package jetbrains.jetpass.api.security

import jetbrains.jetpass.api.IdItem

/**
 * A hub project: the scope in which roles are given.
 */
interface Project : IdItem {
    /**
     * Project does not extend NamedItem; here the name is never null.
     */
    val name: String
    val iconUrl: String?
    val resources: Iterable<Resource>
}
