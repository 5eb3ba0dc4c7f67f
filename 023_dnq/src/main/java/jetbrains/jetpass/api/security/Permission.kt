package jetbrains.jetpass.api.security

import jetbrains.jetpass.api.IdItem

/**
 * A permission that a service defines; a global permission does not depend on a project.
 */
interface Permission : IdItem {
    val key: String
    val name: String
    val isGlobal: Boolean?
}
