/*
 * Reads configuration values from the servlet context's init parameters.
 */
package jetbrains.mps.webr.configuration.parameters.runtime.source

import javax.servlet.ServletContext

import mu.KLogging

class WebConfigurationSource(private val context: ServletContext) : ConfigurationSource("Servlet Context Params") {

    companion object: KLogging()

    override fun getStringValue(key: String): String? {
        /**
         * A missing parameter gives null, and any exception is logged and also yields null, so
         * callers see either a string or null.
         */
        return try {
            context.getInitParameter(key)
        } catch (ex: Exception) {
            logger.error(ex) { "Error getting servlet context parameter $key: ${ex.message}" }
            null
        }
    }

}
