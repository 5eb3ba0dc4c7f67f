package jetbrains.jetpass.api.settings

/**
 * A language the user interface can be shown in.
 */
interface Locale {
    val name: String
    val language: String
    /**
     * Null when the locale names no region.
     */
    val region: String?
    val label: String
    val isCommunity: Boolean
}
