package jetbrains.jetpass.dao.dnq.api.permissionCache

import org.springframework.stereotype.Component

/**
 * Filters permissions by whether the licence of the service they belong to is valid. The verdicts
 * depend on the users, groups and licences, so they are dropped whenever those change.
 */
@Component
class LicenseValidityBasedPermissionFilterFactory {
    private val verdicts = java.util.concurrent.ConcurrentHashMap<String, Boolean>()

    /**
     * Forgets the verdicts; they are made again when next asked for.
     */
    fun setDirty() {
        // Every verdict is dropped at once; the concurrent map may be cleared while it is being
        // read.
        verdicts.clear()
    }
}
