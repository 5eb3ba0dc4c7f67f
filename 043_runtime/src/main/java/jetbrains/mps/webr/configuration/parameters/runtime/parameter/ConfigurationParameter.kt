/*
 * Holds one parameter: its keys in lookup priority, a type converter, an optional default and an
 * apply callback. Its value is read from the sources anew on each access, and toString renders
 * that read for logs, masked or hidden as flagged.
 */
package jetbrains.mps.webr.configuration.parameters.runtime.parameter

import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationKey

import mu.KLogging

typealias ApplyFunction<V> = (V) -> Unit

class ConfigurationParameter<V> internal constructor(
    val keys: List<ConfigurationKey>,
    val description: String?,
    val defaultValue: V?,
    val type: ParameterType<V>,
    val secureValueInLogs: Boolean,
    val hideInLogs: Boolean,
    private val apply: ApplyFunction<V>
) {
    private fun securedValue(value: String): String {
        // Keeps the length but not the text, so "abc" logs as "***".
        return if (secureValueInLogs) {
            "*".repeat(value.length)
        } else {
            value
        }
    }

    /**
     * Needs at least one key, since first() throws on an empty list.
     */
    val key get() = keys.first().name

    fun apply() {
        // Skipped when no key converts and there is no default.
        value?.let { apply(it) }
    }

    val value get() = readValue()?.second

    // The first key whose source yields a convertible value wins; otherwise the default value is used
    private fun readValue(): Pair<ConfigurationKey?, V>? {
        return keys.asSequence().mapNotNull { key ->
            key.getStringValue()?.let { stringValue ->
                type.convertString(key, stringValue)?.let { key to it }
            }
        }.firstOrNull() ?: defaultValue?.let { null to it }
    }

    override fun toString(): String {
        val result = readValue()

        // Hidden or valueless parameters render as an empty string.
        return if (!hideInLogs && result != null) {
            val (key, value) = result
            val name = if (key != null) {
                "${key.name} (${key.source})"
            } else {
                "${this.key} (default)"
            }

            "$name: ${securedValue(value.toString())}"
        } else {
            ""
        }
    }

    companion object : KLogging()
}
