/*
 * Lists the community-maintained locales as Locale values, each with a language code and native
 * label, no region, and isCommunity true.
 */
package jetbrains.jetpass.locale

import jetbrains.jetpass.api.settings.Locale

/**
 * Community maintained locales
 */
enum class CommunityLocale(val lang: String, override val label: String):Locale {
    POLISH("pl", "Polski"),
    PORTUGUESE("pt", "Português"),
    CZECH("cz", "Čeština");

    override val language: String
        get() = lang

    override val region: Nothing?
        get() = null

    override val isCommunity: Boolean
        get() = true
}
