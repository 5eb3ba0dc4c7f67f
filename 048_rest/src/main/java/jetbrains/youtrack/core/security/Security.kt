package jetbrains.youtrack.core.security

/** Kinds of access checks. */
object Security {
    /** How the project fields a user may see are asked for. */
    enum class CustomFieldsAccess {
        /** The project fields the user may read, in no order. */
        UNSORTED_READ
    }
}
