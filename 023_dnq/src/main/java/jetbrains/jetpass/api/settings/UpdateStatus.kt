package jetbrains.jetpass.api.settings

/**
 * Whether a newer version of the server is available.
 */
interface UpdateStatus {
    /**
     * An available update.
     */
    interface Update
}
