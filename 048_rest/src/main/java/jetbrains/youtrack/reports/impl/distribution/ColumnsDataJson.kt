package jetbrains.youtrack.reports.impl.distribution

/** Issues counted by a field's value: one column per value, in the order of the values. */
class ColumnsDataJson(var columns: List<ColumnJson> = emptyList()) {
    /**
     * An issue with several values counts once in the column of each value.
     */
    class ColumnJson(var name: String = "", var size: Int = 0)
}
