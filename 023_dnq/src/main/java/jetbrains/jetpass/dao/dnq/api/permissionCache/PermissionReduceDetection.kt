package jetbrains.jetpass.dao.dnq.api.permissionCache

/**
 * Whether the request this thread serves asked to fail a change that would reduce the caller's
 * own permissions (REST parameter failOnPermissionReduce).
 */
val PERMISSION_REDUCE_DETECTION_ENABLED: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }
