/*
 * Pairs a permission with global scope or a list of project IDs.
 */
package jetbrains.jetpass.dao.access.cache

import jetbrains.jetpass.api.security.Permission

class CachedPermission(
    val permission: Permission,
    val isGlobal: Boolean,
    val projectUUIDs: List<String>? = null
)
