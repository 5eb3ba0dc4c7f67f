package jetbrains.jetpass.dao.api.permissionCache

/**
 * Recomputes the permission cache when the data it comes from changes.
 */
interface PermissionCacheUpdater {
    /**
     * message says why the recomputation is asked for.
     */
    fun fireReinit(message: String)

    fun suspend()

    fun resume()

    /**
     * Waits until a pending computation ends; false when it did not end in time.
     */
    fun waitForCalculation(): Boolean

    fun stop()
}
