/*
 * Binds a parameter name to one source; getStringValue asks that source for the raw string stored
 * under that name.
 */
package jetbrains.mps.webr.configuration.parameters.runtime

import jetbrains.mps.webr.configuration.parameters.runtime.source.ConfigurationSource

class ConfigurationKey(val name: String, val source: ConfigurationSource) {
    fun getStringValue(): String? = source.getStringValue(name)

    override fun toString(): String {
        return "ConfigurationKey(name='$name', source=$source)"
    }
}
