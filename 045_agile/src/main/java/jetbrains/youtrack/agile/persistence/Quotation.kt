package jetbrains.youtrack.agile.persistence

/** The text in double quotes, as names are shown in the board's messages. */
fun String.withQuotation(): String = "\"$this\""
