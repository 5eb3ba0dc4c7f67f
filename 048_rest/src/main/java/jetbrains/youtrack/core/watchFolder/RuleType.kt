package jetbrains.youtrack.core.watchFolder

/** What a tag or saved search does for a user who watches it. */
enum class RuleType {
    /** The tag comes off an issue when the issue gets resolved. */
    UNTAG_ON_RESOLVE
}
