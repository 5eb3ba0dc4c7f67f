/*
 * Lists the built-in locales as Locale values with a language code and native display label, no
 * region, and isCommunity false. LocaleContainer uses ENGLISH as its default.
 */
package jetbrains.jetpass.locale

import jetbrains.jetpass.api.settings.Locale

/**
 * Predefined locales
 */
enum class PredefinedLocale(val lang: String, override val label: String):Locale {
    ENGLISH("en", "English"),
    GERMAN("de", "Deutsch"),
    SPANISH("es", "Español"),
    FRENCH("fr", "Français"),
    RUSSIAN("ru", "Русский"),
    JAPANESE("ja", "日本語");

    override val language: String
        get() = lang

    override val region: Nothing?
        get() = null

    /**
     * Whether the locale is provided by the community
     */
    override val isCommunity: Boolean
        get() = false
}
