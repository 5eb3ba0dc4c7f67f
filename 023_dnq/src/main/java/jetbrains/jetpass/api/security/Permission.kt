package jetbrains.jetpass.api.security

import jetbrains.jetpass.api.IdItem
import jetbrains.jetpass.api.Service

/**
 * A permission that a service defines; a global permission does not depend on a project. Implied
 * permissions come with this one. Fields left null in a request are left as they are.
 */
interface Permission : IdItem {
    val key: String?
    val name: String?
    val description: String?
    val entityType: String?
    val operation: String?
    val isGlobal: Boolean?
    val service: Service?
    val impliedPermissions: Iterable<Permission>?
}
