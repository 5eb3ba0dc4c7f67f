package jetbrains.charisma.maintenance

object MaintenanceUtil {
    private val UNITS = listOf("bytes", "KB", "MB", "GB", "TB")

    /** The size in the largest unit it makes at least one of, e.g. "10 MB" or "1.5 KB". */
    @JvmStatic
    fun formatFileSizeNoParenthesis(size: Long): String {
        var value = size.toDouble()
        var unit = 0
        // Divides by 1024 until below 1024 or at TB; e.g. 1536 gives "1.5 KB" and 10485760 gives
        // "10 MB".
        while (value >= 1024 && unit < UNITS.size - 1) {
            value /= 1024
            unit++
        }
        // The ROOT locale keeps '.' as the decimal sign.
        val number = if (value % 1.0 == 0.0) value.toLong().toString() else String.format(java.util.Locale.ROOT, "%.1f", value)
        return "$number ${UNITS[unit]}"
    }
}
