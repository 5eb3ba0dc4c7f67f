package jetbrains.gap.sort.query

/**
 * A parsed orderBy value such as "name asc, login desc": comma-separated field names, each with an
 * optional direction (asc or desc, any case).
 */
class SortQuery private constructor(val orderBy: List<Pair<String, SortOrder>>) {
    companion object {
        /**
         * A name starts with a letter, underscore or $, and digits may follow. A direction needs
         * at least one whitespace character before it.
         */
        private val ITEM = Regex("([a-zA-Z_$][a-zA-Z0-9_$]*)(?:\\s+(asc|desc))?", RegexOption.IGNORE_CASE)

        /**
         * Throws IllegalArgumentException when any item is not a name and an optional direction,
         * an empty item included.
         */
        @JvmStatic
        fun parse(expression: String): SortQuery = SortQuery(expression.split(',').map { item ->
            val match = ITEM.matchEntire(item.trim()) ?: throw IllegalArgumentException("Malformed orderBy item '$item'")
            // The direction group is empty when absent, so it maps to DEFAULT. "login DESC" gives
            // login to DESCENDING. Items keep their order, duplicates included.
            match.groupValues[1] to when (match.groupValues[2].lowercase()) {
                "asc" -> SortOrder.ASCENDING
                "desc" -> SortOrder.DESCENDING
                else -> SortOrder.DEFAULT
            }
        })
    }
}
