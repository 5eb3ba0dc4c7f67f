package jetbrains.youtrack.api.parser

/** How date values are grouped when they are read as field values (the kinds come with the date fields). */
enum class DateGrouping
