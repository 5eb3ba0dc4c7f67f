package jetbrains.youtrack.api.customfields

/** How much of a field value a presentation shows. */
enum class DetalizationLevel {
    /** What a page shows. */
    BASIC,
    /** What the REST API answers: names, logins, numbers. */
    API,
    /** The whole value: a user's full name. */
    FULL,
    /** The plain value: names, logins, numbers. */
    PRIMITIVE,
    /** The value as stored, for ids and parsing back, never localized. */
    PRIMITIVE_NO_LOCALIZATION
}
