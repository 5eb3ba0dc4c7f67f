package jetbrains.charisma.smartui.parser.search

import java.util.Locale

/** The words of the search language that join and translate its terms. */
object LiteralUtils {
    /** The word that makes the terms around it alternatives. */
    @JvmStatic
    fun getOr(): String = "or"
}

/** Rewrites saved searches from the words of one locale to those of another. */
class SavedSearchesTranslator {
    /**
     * The query in the words of [toLocale]. The search reads the same words in every locale (see
     * [jetbrains.charisma.parser.SearchParser]), so the query stays as its owner wrote it.
     */
    fun translateQuery(query: String?, fromLocale: Locale, toLocale: Locale, owner: jetbrains.exodus.entitystore.Entity): String? = query
}
