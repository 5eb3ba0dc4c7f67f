package jetbrains.jetpass.api.settings

/**
 * Whether a newer version of the server is available.
 */
interface UpdateStatus {
    /** The newer version the update server told of; null when there is none. */
    val update: Update?

    /**
     * An available update.
     */
    interface Update {
        // Any of these may be null, so check each before showing or comparing it.
        val version: String?
        val build: String?
        val downloadUrl: String?
    }
}
