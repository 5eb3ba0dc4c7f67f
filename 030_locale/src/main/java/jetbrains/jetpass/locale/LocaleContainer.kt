/*
 * Keeps the application's locale state, which combines the built-in predefined and community enums
 * with custom locales loaded from folders on disk. Loading a location scans it for subdirectories
 * named like a language_REGION tag and replaces the custom map with one entry per folder. Listing
 * and tag lookups read that map, so custom locales appear only after a location has been loaded.
 * Translation files for a custom locale are found inside its folder and can be opened as streams.
 */
package jetbrains.jetpass.locale

import java.io.BufferedInputStream
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.InputStream
import java.util.TreeMap
import java.util.regex.Pattern

import jetbrains.jetpass.api.settings.Locale

import mu.KLogging

import org.apache.commons.io.FilenameUtils
import org.springframework.context.annotation.Scope
import org.springframework.stereotype.Component

/**
 * Application locale state
 *
 */
@Component("localeManager")
@Scope("local")
class LocaleContainer {
    /**
     * LOCALE_PATTERN must match the whole folder name, so en_GB and pt-BR qualify while en, EN_gb
     * and en_GB_x do not.
     */
    companion object :KLogging() {
        // Lowercase prefix separated with underscore or dash
        // and uppercase suffix
        @JvmField
        val LOCALE_PATTERN = Pattern.compile("[a-z]+[_-][A-Z]+")
    }

    /**
     * Sorted by folder name exactly as it appears on disk, and replaced as a whole by each
     * successful load.
     */
    private var customLocales = TreeMap<String, LocaleEntry>()

    /**
     * Get default locale for application when nothing else is set
     */
    val default:Locale
        get() = PredefinedLocale.ENGLISH

    /**
     * Get locales available for use in application
     *
     * @param withCommunity  include community locales
     */
    fun getAvailableLocales(withCommunity:Boolean):Sequence<Locale> {
        val predefined = PredefinedLocale.values().asSequence()
        val custom = customLocales.values.asSequence()
        val community = CommunityLocale.values().asSequence()

        // The order is predefined locales, then custom locales in key order, then community
        // locales when requested.
        return when(withCommunity) {
            true -> predefined + custom + community
            false -> predefined + custom
        }
    }

    /**
     * Find locale by its lang+region name, like:
     * en_GB, en-US
     */
    fun fromTag(name:String?):Locale {
        return fromTagNullable(name) ?: default
    }

    /**
     * Find locale by it's lang+region name, like:
     * en_GB, en-US
     *
     * or null in case of not found
     */
    fun fromTagNullable(name:String?):Locale? {
        if (name.isNullOrEmpty()) {
            return null
        }

        // Only the text before the first separator counts, so en_GB and en-US both resolve to
        // ENGLISH.
        val lang = name!!.split("_", "-", limit = 2)[0]
        val locales = PredefinedLocale.values().asSequence() + CommunityLocale.values().asSequence()

        // Built-in languages win and are compared case-insensitively. A custom locale is reached
        // only by an exact match on the full tag, so a custom de_AT folder is shadowed by GERMAN.
        return locales.firstOrNull {
                    it.language.toLowerCase() == lang.toLowerCase()
                } ?: customLocales[name]
    }

    fun getCustomTranslation(locale:Locale, translationFileName:String):InputStream? {
        val json = getCustomTranslationFile(locale, translationFileName)

        // Null means there is no custom file or it could not be opened, and the caller must close
        // the returned stream.
        if (json != null) {
            try {
                return BufferedInputStream(FileInputStream(json))
            }
            catch (ex:FileNotFoundException) {
                return null
            }
        }

        return null
    }

    fun getCustomTranslationFile(locale:Locale, translationFileName:String):File? {
        // A null name, or a name with no custom entry, gives null.
        val custom = (locale.name ?: return null).let { localeName ->
            customLocales[localeName]
        } ?: return null

        // getName drops any directory part, so a/b.json is looked up as b.json inside the locale
        // folder.
        val json = File(custom.dir, FilenameUtils.getName(translationFileName))

        if (json.exists()) {
            return json
        }

        return null
    }

    fun setCustomLocalesLocation(customLocalesLocation:String?) {
        // A location that is null, empty, missing or not a directory leaves the current custom
        // locales unchanged.
        if (customLocalesLocation != null && customLocalesLocation.isNotEmpty()) {
            logger.info { "Loading languages from: $customLocalesLocation" }

            val customLocalesDir = File(customLocalesLocation)

            if (customLocalesDir.exists() && customLocalesDir.isDirectory) {
                try {
                    // Any failure here, including a null result from listFiles, is caught and
                    // leaves the previous map in place.
                    customLocales = customLocalesDir
                            .listFiles(
                                    FileFilter { it.isDirectory
                                                      && LOCALE_PATTERN.matcher(it.name).matches()
                                    })
                            .asSequence()
                            .map {
                                val customLocale = LocaleEntry(it)
                                logger.info { "Loaded custom locale: ${customLocale.name}" }
                                customLocale.name to customLocale
                            }.toMap(TreeMap())

                }
                catch (o_O:Throwable) {
                    logger.error(o_O) { "Failed to load custom locales" }
                }
            }
            else {
                logger.info { "No translations found" }
            }
        }
    }

    private inner class LocaleEntry(val dir:File):Locale {
        override val name:String
        private val lang:String
        override val region:String

        override val label:String
            get() = name

        override val language:String
            get() = lang

        override val isCommunity:Boolean
            get() = false

        init {
            val name = this.dir.name
            // For the folder pt_BR this gives name pt_BR, language pt and region BR. The pattern
            // allows exactly one separator, so index 1 always exists.
            val langWithRegion = name.split('_', '-').dropLastWhile { it.isEmpty() }

            this.name = name
            this.lang = langWithRegion[0].toLowerCase()
            this.region = langWithRegion[1]
        }
    }
}
