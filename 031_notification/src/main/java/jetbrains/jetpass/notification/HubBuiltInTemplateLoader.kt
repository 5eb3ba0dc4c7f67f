/*
 * Loads built-in templates from the classpath under /templates, in a language subfolder chosen
 * from the public settings locale. English is used when no locale is set, and also when the chosen
 * language has no such template. Every override delegates to a separate inner loader, so the
 * superclass's own "/" root is never used by these methods. Set api before the first lookup.
 */
package jetbrains.jetpass.notification

import freemarker.cache.ClassTemplateLoader
import java.io.IOException
import java.io.Reader
import jetbrains.jetpass.api.settings.Locale
import jetbrains.jetpass.dao.api.API
import jetbrains.jetpass.locale.PredefinedLocale

open class HubBuiltInTemplateLoader : ClassTemplateLoader(HubBuiltInTemplateLoader::class.java, "/") {

    lateinit var api: API

    /**
     * Sources returned by findTemplateSource come from this loader, so getLastModified, getReader
     * and closeTemplateSource must go to it as well.
     */
    private val loader = ClassTemplateLoader(this.javaClass, "/templates")

    protected open val currentLocale: Locale
        get() = api.settingsDAO.publicSettings.locale ?: PredefinedLocale.ENGLISH;

    @Throws(IOException::class)
    override fun findTemplateSource(name: String): Any? {
        val locale = currentLocale;
        // For example, "mail.ftl" becomes "<language>/mail.ftl"; a locale without its own template uses the English one.
        return loader.findTemplateSource(locale.language + "/" + name)
            ?: loader.findTemplateSource(PredefinedLocale.ENGLISH.language + "/" + name)
    }

    override fun getLastModified(templateSource: Any): Long {
        return loader.getLastModified(templateSource)
    }

    @Throws(IOException::class)
    override fun getReader(templateSource: Any, encoding: String): Reader {
        return loader.getReader(templateSource, encoding)
    }

    @Throws(IOException::class)
    override fun closeTemplateSource(templateSource: Any) {
        loader.closeTemplateSource(templateSource)
    }
}
