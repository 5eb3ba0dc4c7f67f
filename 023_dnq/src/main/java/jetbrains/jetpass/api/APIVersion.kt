package jetbrains.jetpass.api

/**
 * Versions of the REST API, oldest first; a client gets the behaviour of the version it asked for.
 */
enum class APIVersion {
    /**
     * New versions go before LATEST, so the order stays oldest first.
     */
    NO_PROJECT_ROLE_PERMISSIONS,
    NEW_TEAMS,
    LATEST
}
