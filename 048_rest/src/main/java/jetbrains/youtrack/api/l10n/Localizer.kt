package jetbrains.youtrack.api.l10n

import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import org.springframework.context.i18n.LocaleContextHolder

/** The tracker's messages in the locale of the request (the default messages when it has none); a missing message is its key. */
class Localizer {
    val locale: Locale get() = LocaleContextHolder.getLocale()

    /** The locale the server shows its own texts in (the one it runs with). */
    val serverLocale: Locale get() = Locale.getDefault()

    fun localizedMsg(key: String, vararg parameters: Any?): String = getMsgInLocale(key, locale, *parameters)

    fun localizedMsgInServerLocale(key: String, vararg parameters: Any?): String = getMsgInLocale(key, serverLocale, *parameters)

    fun getMsgInLocale(key: String, locale: Locale, vararg parameters: Any?): String {
        val message = try {
            ResourceBundle.getBundle(BUNDLE, locale).getString(key)
        } catch (e: MissingResourceException) {
            key
        }
        return if (parameters.isEmpty()) message else MessageFormat.format(message, *parameters)
    }

    companion object {
        const val BUNDLE = "jetbrains.youtrack.api.l10n.messages"
    }
}

val localizer = Localizer()
