package jetbrains.jetpass.api.security

import jetbrains.jetpass.api.IdItem

/**
 * Something of a service that belongs to a project, such as a tracker project.
 */
interface Resource : IdItem {
    /**
     * Key and name are both non-null.
     */
    val key: String
    val name: String
}
