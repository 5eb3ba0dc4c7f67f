/*
 * Renders a named FreeMarker template with a data map into a string. The configuration is built
 * once in init: UTF-8, HTML debug error output, the i18n directive shared with all templates, and
 * localized lookup off. Templates come from whatever loader is assigned through templateLoader,
 * and the configuration caches them until clearCache is called. Each render sets the output locale
 * from the public settings and turns IO and template errors into NotificationException. Set api
 * before calling render.
 */
package jetbrains.jetpass.notification

import freemarker.cache.TemplateLoader
import freemarker.template.Configuration
import freemarker.template.DefaultObjectWrapper
import freemarker.template.TemplateException
import freemarker.template.TemplateExceptionHandler
import java.io.IOException
import java.io.StringWriter
import jetbrains.jetpass.dao.api.API

class FreemarkerRenderer {

    private val freemarkerConfiguration = Configuration(Configuration.VERSION_2_3_23)

    lateinit var api: API

    var templateLoader: TemplateLoader
        get() = freemarkerConfiguration.templateLoader
        set(value) {
            freemarkerConfiguration.templateLoader = value
        }

    init {
        freemarkerConfiguration.objectWrapper = DefaultObjectWrapper(Configuration.VERSION_2_3_23)
        freemarkerConfiguration.defaultEncoding = "UTF-8"
        freemarkerConfiguration.templateExceptionHandler = TemplateExceptionHandler.HTML_DEBUG_HANDLER
        freemarkerConfiguration.setSharedVariable(I18NTemplateDirectiveModel.NAME, I18NTemplateDirectiveModel())
        // With localized lookup off, FreeMarker asks the loader for the exact name, and the
        // loaders pick the locale themselves.
        freemarkerConfiguration.localizedLookup = false
    }

    fun clearCache() {
        // Call this after templates change, so the next getTemplate reads them again through the
        // loader.
        freemarkerConfiguration.clearTemplateCache()
    }

    fun render(templateName: String, root: Map<String, Any>): String {
        try {
            val template = freemarkerConfiguration.getTemplate(templateName)
            val body = StringWriter()
            val processingEnvironment = template.createProcessingEnvironment(root, body)
            val publicSettings = api.settingsDAO.publicSettings
            // Only the settings locale's language is passed to forLanguageTag. With no locale set,
            // the environment keeps the configuration default.
            publicSettings.locale?.let { processingEnvironment.locale = java.util.Locale.forLanguageTag(it.language) }
            processingEnvironment.process()
            return body.toString()
        }
        catch (e: IOException) {
            throw NotificationException.notificationRenderFailed(e)
        }
        catch (e: TemplateException) {
            throw NotificationException.notificationRenderFailed(e)
        }
    }

}
