package jetbrains.jetpass.locale

import jetbrains.jetpass.api.settings.Locale

/**
 * Community maintained locales
 */
enum class CommunityLocale(val lang: String, override val label: String):Locale {
    POLISH("pl", "Polski"),
    PORTUGUESE("pt", "Português"),
    CZECH("cz", "Čeština");

    /**
     * The name is the bare language code, so tag lookups match it against the part before any
     * separator.
     */
    override val name: String
        get() = lang

    override val language: String
        get() = lang

    override val region: Nothing?
        get() = null

    override val isCommunity: Boolean
        get() = true
}
