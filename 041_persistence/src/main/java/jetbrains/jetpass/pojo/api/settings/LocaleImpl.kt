/*
 * Wraps the `java.util.Locale` parsed from the tag, exposing its language, its region and a label
 * written in the locale itself. It never counts as a community locale.
 */
package jetbrains.jetpass.pojo.api.settings

import jetbrains.jetpass.api.settings.Locale

/** A locale by its IETF BCP 47 tag (en-US, de-DE, ...). */
class LocaleImpl(override val name: String) : Locale {
    private val locale = java.util.Locale.forLanguageTag(name)

    override val language: String get() = locale.language
    /**
     * An empty country, as for a bare "de", becomes null.
     */
    override val region: String? get() = locale.country.takeIf { it.isNotEmpty() }
    override val label: String get() = locale.getDisplayName(locale)
    override val isCommunity: Boolean get() = false
}
