package jetbrains.jetpass.api.dashboard

/**
 * A user's dashboard: its widget layout as JSON and the caller's access to it.
 */
interface Dashboard {
    val access: String
    /**
     * Layout JSON as a string and may be null; access is always set.
     */
    val data: String?
}
