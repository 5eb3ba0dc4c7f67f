/*
 * Reads configuration strings from JNDI, trying the plain key first, then its java:comp/env name.
 */
package jetbrains.mps.webr.configuration.parameters.runtime.source

import javax.naming.InitialContext
import javax.naming.NamingException

import mu.KLogging

class JndiConfigurationSource(private val ic: InitialContext) : ConfigurationSource("JNDI") {

    companion object : KLogging()

    override fun getStringValue(key: String): String? {
        // Try the plain name first, then the component environment name
        val keys = sequenceOf(key, "java:comp/env/$key")

        /**
         * The sequence is lazy, so the second name is looked up only if the first throws
         * NamingException; if neither is found, the result is null.
         */
        return keys.mapNotNull {
            try {
                ic.lookup(it) as String
            } catch (ex: NamingException) {
                logger.trace(ex) { "Can't find in JNDI $key: ${ex.message}" }
                null
            }
        }.firstOrNull()
    }

}
