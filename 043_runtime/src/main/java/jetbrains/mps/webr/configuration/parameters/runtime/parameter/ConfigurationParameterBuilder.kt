package jetbrains.mps.webr.configuration.parameters.runtime.parameter

import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationKey
import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters

/**
 * Collects settings from the init block; build captures them as they stand at that moment.
 */
class ConfigurationParameterBuilder<V> internal constructor(
    val parameters: ConfigurationParameters,
    val description: String,
    val type: ParameterType<V>
) {
    var defaultValue: V? = null
    var secureValueInLogs: Boolean = false
    var hideInLogs: Boolean = false

    private val keys = arrayListOf<ConfigurationKey>()

    /**
     * Adds up to three keys for one name, in JNDI, web, system order, which sets lookup priority.
     * Sources that are null are skipped. The other options say how the key is documented and how
     * child keys are named; this runtime reads the key as given whatever they say.
     */
    @Suppress("UNUSED_PARAMETER")
    fun key(key: String, jndi: Boolean = true, web: Boolean = true, system: Boolean = true, noDoc: Boolean = true, hidden: Boolean = true,
            deprecated: Boolean = true, createChildParameters: Boolean = true, useAsPrefix: Boolean = true, trimDotAtEnd: Boolean = true) {
        if (jndi)
            parameters.jndiSource?.let { keys.add(ConfigurationKey(key, it)) }
        if (web)
            parameters.webSource?.let { keys.add(ConfigurationKey(key, it)) }
        if (system)
            keys.add(ConfigurationKey(key, parameters.systemSource))
    }

    /**
     * Default does nothing, so applying a parameter without a body has no effect.
     */
    var apply: ApplyFunction<V> = { }

    fun apply(body: (V) -> Unit) {
        apply = body
    }

    fun build() = ConfigurationParameter(keys, description, defaultValue, type, secureValueInLogs, hideInLogs, apply)
}
