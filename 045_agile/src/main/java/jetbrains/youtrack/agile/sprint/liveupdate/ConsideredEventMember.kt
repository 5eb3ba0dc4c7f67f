package jetbrains.youtrack.agile.sprint.liveupdate

/** The members of an issue whose changes the live updates of boards read. */
enum class ConsideredEventMember {
    /**
     * Reordering the constants changes their ordinal values.
     */
    SPRINT_CUSTOM_FIELD, SPRINT, PROJECT, PERMITTED_GROUP, PERMITTED_USER, PARENT, OTHER
}
