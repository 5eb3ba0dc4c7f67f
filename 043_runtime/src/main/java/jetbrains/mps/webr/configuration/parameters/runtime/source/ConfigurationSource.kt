/*
 * Named source that maps a key to a string value, or null.
 */
package jetbrains.mps.webr.configuration.parameters.runtime.source

abstract class ConfigurationSource(val name: String) {
    abstract fun getStringValue(key: String) : String?
    override fun toString(): String {
        return name
    }
}
