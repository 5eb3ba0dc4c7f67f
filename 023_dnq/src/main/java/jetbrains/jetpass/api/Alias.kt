package jetbrains.jetpass.api

/**
 * A former id of an item.
 */
interface Alias {
    /**
     * One former id; an item may have several.
     */
    val name: String
}
