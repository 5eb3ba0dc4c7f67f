package jetbrains.youtrack.core.security

/** What is done to an entity, checked against the permissions of the current user. */
enum class Operation {
    CREATE,
    READ,
    UPDATE,
    DELETE,
    /**
     * Separate from DELETE, so the two can be checked apart.
     */
    DELETE_NOT_OWN,
    /** Reading what only the users with the private-read permission see, such as an issue's history. */
    PRIVATE_READ,
    /**
     * Shares its name with a Permission entry.
     */
    VIEW_WATCHERS,
    VIEW_VOTERS
}
