package jetbrains.gap.filter.query.context

/**
 * One value a field may take, offered while typing; matchingStart is where the typed text was
 * found inside the value.
 */
class NameOption(
    val value: String,
    val description: String?,
    val matchingStart: Int,
    val group: String? = null,
    val icon: String? = null
)
