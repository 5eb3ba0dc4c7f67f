package jetbrains.youtrack.api.customfields

/** How much of a field value a presentation shows. */
enum class DetalizationLevel {
    /** What a page shows. */
    BASIC,
    /** What the REST API answers: names, logins, numbers. */
    API,
    /** The value as stored, for ids and parsing back, never localized. */
    PRIMITIVE_NO_LOCALIZATION
}
