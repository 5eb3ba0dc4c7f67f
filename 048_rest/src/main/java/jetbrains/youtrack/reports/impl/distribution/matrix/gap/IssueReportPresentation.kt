package jetbrains.youtrack.reports.impl.distribution.matrix.gap

/** How a matrix of issue counts is drawn. */
enum class IssueReportPresentation(val id: String) {
    TABLE("table"), PERCENT("percent");

    companion object {
        /**
         * An unknown or missing id falls back to table, so a stored value that matches no entry
         * never fails.
         */
        fun byId(id: String?) = values().firstOrNull { it.id == id } ?: TABLE
    }
}
