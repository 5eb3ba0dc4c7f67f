package jetbrains.youtrack.api.l10n

import java.util.Locale

/** Moves what a part keeps in the words of the server's locale to those of a new locale, in the order of [getOrdinal]. */
interface ITranslator {
    fun toLocale(fromLocale: Locale, tolocale: Locale)

    /**
     * This is the translator's position; translators run in the order of this number.
     */
    fun getOrdinal(): Int
}
