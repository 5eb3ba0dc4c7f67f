/*
 * Finds templates as plain files in the templates directory that the LocaleContainer gives for the
 * current locale, which is English when settings have none. It returns null, meaning not found,
 * when that directory or file is missing. Template sources are File objects. Readers use the
 * encoding FreeMarker passes, and closing a reader closes its file stream, so closeTemplateSource
 * releases nothing. Set api and container before use.
 */
package jetbrains.jetpass.notification

import freemarker.cache.TemplateLoader
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.locale.LocaleContainer
import jetbrains.jetpass.locale.PredefinedLocale
import org.apache.commons.io.FilenameUtils

class HubCustomTemplateLoader : TemplateLoader {

    lateinit var api: API

    lateinit var container: LocaleContainer

    private val currentLocale: Locale
        get() = api.settingsDAO.publicSettings.locale ?: PredefinedLocale.ENGLISH;

    @Throws(IOException::class)
    override fun findTemplateSource(name: String): Any? {
        val locale = currentLocale;
        val templatesDirectory = container.getCustomTranslationFile(locale, "templates")
        // If the locale has no custom templates directory, the result is null. Unlike the built-in
        // loader, this one does not fall back to English.
        if (templatesDirectory == null || !templatesDirectory.isDirectory) {
            return null
        }
        // only the file name part is used, so lookups stay inside the templates folder
        val file = File(templatesDirectory, FilenameUtils.getName(name))
        return if (file.isFile) file else null
    }

    override fun getLastModified(templateSource: Any): Long {
        // The cast relies on findTemplateSource returning only File objects.
        return (templateSource as File).lastModified()
    }

    @Throws(IOException::class)
    override fun getReader(templateSource: Any, encoding: String): Reader {
        if (templateSource !is File) {
            throw IllegalArgumentException("templateSource is a: ${templateSource.javaClass.name}")
        }
        return InputStreamReader(FileInputStream(templateSource), encoding)
    }

    @Throws(IOException::class)
    override fun closeTemplateSource(templateSource: Any) { }

}
