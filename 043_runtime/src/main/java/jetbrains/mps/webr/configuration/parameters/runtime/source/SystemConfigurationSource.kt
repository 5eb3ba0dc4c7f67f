/*
 * Reads configuration values from JVM system properties.
 */
package jetbrains.mps.webr.configuration.parameters.runtime.source

import mu.KLogging

class SystemConfigurationSource : ConfigurationSource("System Property") {

    companion object : KLogging()

    override fun getStringValue(key: String): String? {
        /**
         * An unset key gives null, and any thrown exception, such as a SecurityException, is
         * logged as an error and also yields null.
         */
        val res : String? = try {
            System.getProperty(key)
        } catch (ex: Exception) {
            logger.error(ex) { "Error getting system property $key: ${ex.message}" }
            null
        }
        return res
    }


}
