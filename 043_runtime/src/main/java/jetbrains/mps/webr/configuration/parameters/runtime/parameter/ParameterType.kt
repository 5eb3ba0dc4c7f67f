/*
 * Converters from a source's raw string to a typed value. A null result means the string was
 * rejected, so ConfigurationParameter moves on to its next key, then to its default.
 */
package jetbrains.mps.webr.configuration.parameters.runtime.parameter

import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationKey

sealed class ParameterType<out V>(val name: String) {
    abstract fun convertString(key: ConfigurationKey, value: String): V?

    object INT : ParameterType<Int>("integer") {
        override fun convertString(key: ConfigurationKey, value: String): Int? {
            return try {
                // toInt throws for text or for out-of-range numbers such as "3000000000", which is
                // caught below.
                val v = value.toInt()
                // "-5" is rejected, while "0" is accepted.
                if (v < 0) {
                    ConfigurationParameter.logger.warn { "Negative values are ignored" }
                    null
                } else {
                    v
                }
            } catch (ex: NumberFormatException) {
                ConfigurationParameter.logger.warn(ex) { "Integer value expected for parameter ${key.name} but was \"$value\"" }
                null
            }
        }
    }

    object LONG : ParameterType<Long>("long") {
        override fun convertString(key: ConfigurationKey, value: String): Long? {
            return try {
                // Negative values pass here, unlike INT.
                value.toLong()
            } catch (ex: NumberFormatException) {
                ConfigurationParameter.logger.warn(ex) { "Long value expected for parameter ${key.name} but was \"$value\"" }
                null
            }
        }
    }

    object BOOLEAN : ParameterType<Boolean>("boolean") {
        override fun convertString(key: ConfigurationKey, value: String): Boolean {
            // Only "true" in any case gives true, so "yes" gives false; the result is never null,
            // so a present key always wins.
            return value.toBoolean()
        }
    }

    object STRING : ParameterType<String>("string") {
        override fun convertString(key: ConfigurationKey, value: String): String {
            return value
        }
    }
}
