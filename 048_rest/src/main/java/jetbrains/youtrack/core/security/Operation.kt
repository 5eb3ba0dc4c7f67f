package jetbrains.youtrack.core.security

/** What is done to an entity, checked against the permissions of the current user. */
enum class Operation {
    CREATE,
    READ,
    UPDATE,
    DELETE,
    DELETE_NOT_OWN,
    VIEW_WATCHERS,
    VIEW_VOTERS
}
