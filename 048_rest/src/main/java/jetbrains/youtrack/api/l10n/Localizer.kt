package jetbrains.youtrack.api.l10n

import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import org.springframework.context.i18n.LocaleContextHolder
import jetbrains.mps.internationalization.runtime.LocaleEntry
import jetbrains.mps.internationalization.runtime.LocaleUtil

/** The tracker's messages in the locale of the request (the default messages when it has none); a missing message is its key. */
class Localizer {
    /**
     * This is the locale Spring holds for the current thread, or the JVM default when none is set.
     */
    val locale: Locale get() = LocaleContextHolder.getLocale()

    /** The locale the server shows its own texts in (the one it runs with). */
    val serverLocale: Locale get() = Locale.getDefault()

    fun localizedMsg(key: String, vararg parameters: Any?): String = getMsgInLocale(key, locale, *parameters)

    fun localizedMsgInServerLocale(key: String, vararg parameters: Any?): String = getMsgInLocale(key, serverLocale, *parameters)

    fun getMsgInLocale(key: String, locale: Locale, vararg parameters: Any?): String {
        val message = try {
            // A locale without its own file falls back along the usual bundle chain: parent
            // locales, the JVM default, then the base messages.
            ResourceBundle.getBundle(BUNDLE, locale).getString(key)
        } catch (e: MissingResourceException) {
            // A missing key shows as the key itself rather than failing the page.
            key
        }
        // Only messages given parameters go through MessageFormat. Those must double their quotes:
        // "It''s {0}" with "x" gives "It's x".
        return if (parameters.isEmpty()) message else MessageFormat.format(message, *parameters)
    }

    /** The locales the messages are kept in: the default one and each translation of the bundle on the class path. */
    val supportedLocales: List<LocaleEntry>
        get() = (listOf(LocaleUtil.DEFAULT_LOCALE) + Locale.getAvailableLocales().filter { it != Locale.ROOT && hasTranslation(it) })
                .distinct().map { LocaleEntry().apply { locale = it } }

    private fun hasTranslation(locale: Locale): Boolean =
            try {
                // With no fallback, the bundle's locale equals the asked one only when that exact
                // translation exists. A parent's bundle means there is none.
                ResourceBundle.getBundle(BUNDLE, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT)).locale == locale
            } catch (e: MissingResourceException) {
                false
            }

    companion object {
        const val BUNDLE = "jetbrains.youtrack.api.l10n.messages"
    }
}

val localizer = Localizer()
