/*
 * Extension factories that turn a description, a type and a builder block into a registered
 * parameter and a read-only property delegate. Each call makes a builder, runs the block to set
 * keys, default and apply, builds the parameter and adds it to the receiver's list, so declaration
 * order is apply order. The JvmName fixes the Java class that holds these functions.
 */
@file:JvmName("ConfigurationParameterBuilderKt")

package jetbrains.mps.webr.configuration.parameters.runtime.parameter

import jetbrains.mps.webr.configuration.parameters.runtime.ConfigurationParameters

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Each typed variant only fixes the ParameterType; INT, for instance, drops negative numbers.
 */
fun ConfigurationParameters.stringParameter(description: String, init: ConfigurationParameterBuilder<String>.() -> Unit): ReadOnlyProperty<ConfigurationParameters, String?> = parameter(this, init, description, ParameterType.STRING)

fun ConfigurationParameters.intParameter(description: String, init: ConfigurationParameterBuilder<Int>.() -> Unit): ReadOnlyProperty<ConfigurationParameters, Int?> = parameter(this, init, description, ParameterType.INT)

fun ConfigurationParameters.longParameter(description: String, init: ConfigurationParameterBuilder<Long>.() -> Unit): ReadOnlyProperty<ConfigurationParameters, Long?> = parameter(this, init, description, ParameterType.LONG)

fun ConfigurationParameters.booleanParameter(description: String, init: ConfigurationParameterBuilder<Boolean>.() -> Unit): ReadOnlyProperty<ConfigurationParameters, Boolean?> = parameter(this, init, description, ParameterType.BOOLEAN)

/** A parameter whose keys and apply come from [init] and whose default, read as the parameter is made, from [default]. */
fun ConfigurationParameters.stringParameter(description: String, init: ConfigurationParameterBuilder<String>.() -> Unit, default: () -> String?) = stringParameter(description) { init(); defaultValue = default() }

/**
 * The default lambda runs once, after init, so its result replaces any defaultValue set in init.
 */
fun ConfigurationParameters.intParameter(description: String, init: ConfigurationParameterBuilder<Int>.() -> Unit, default: () -> Int?) = intParameter(description) { init(); defaultValue = default() }

fun ConfigurationParameters.longParameter(description: String, init: ConfigurationParameterBuilder<Long>.() -> Unit, default: () -> Long?) = longParameter(description) { init(); defaultValue = default() }

fun ConfigurationParameters.booleanParameter(description: String, init: ConfigurationParameterBuilder<Boolean>.() -> Unit, default: () -> Boolean?) = booleanParameter(description) { init(); defaultValue = default() }

private fun <V> parameter(
    receiver: ConfigurationParameters,
    init: ConfigurationParameterBuilder<V>.() -> Unit,
    description: String,
    type: ParameterType<V>
): ReadOnlyProperty<ConfigurationParameters, V?> {
    val builder = ConfigurationParameterBuilder(receiver, description, type)
    // init must finish before build, which reads the keys, default and callback collected so far.
    builder.init()
    val parameter = builder.build()
    receiver.addParameter(parameter)

    return object : ReadOnlyProperty<ConfigurationParameters, V?> {
        override fun getValue(thisRef: ConfigurationParameters, property: KProperty<*>): V? {
            // Reads the parameter each time the property is accessed, so a source that changes
            // later shows up; thisRef and property are not used.
            return parameter.value
        }
    }
}
