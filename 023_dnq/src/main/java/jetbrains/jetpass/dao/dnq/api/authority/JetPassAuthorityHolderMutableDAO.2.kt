package jetbrains.jetpass.dao.dnq.api.authority

import jetbrains.jetpass.dao.api.permissionCache.PermissionCache
import jetbrains.jetpass.spring.SpringUtils

/**
 * Resolved from the Spring context on first use, not when the file is loaded.
 */
private val permissionCache by SpringUtils.bean<PermissionCache>()
